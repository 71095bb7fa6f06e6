/*
 * Holds a contact's fields, each with a default, and derives its shown name, role text and open
 * flag.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

internal data class ContractManagerPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val realname: String = "",
    val role: String = "",
    val roleName: String = "",
    val portrait: String = "",
    val isManageContract: Boolean = false,
    val manageContract: Boolean = false,
) {
    /**
     * If realname is blank, name is used instead, and both are trimmed; realname " " with name
     * "ab" gives "ab".
     */
    val displayName: String
        get() = realname.trim().ifBlank { name.trim() }

    val roleText: String
        get() = roleName.trim().ifBlank { role.trim() }

    /**
     * Either flag, or a role exactly equal to 管理员 with no trimming, makes this true.
     */
    val isOpen: Boolean
        get() = isManageContract || manageContract || role == "管理员"
}
