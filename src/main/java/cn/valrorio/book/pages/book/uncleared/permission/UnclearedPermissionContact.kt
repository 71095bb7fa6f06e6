/*
 * Holds one contact row for the uncleared permission list, with every field defaulting to zero,
 * empty or false.
 */
package cn.valrorio.book.pages.book.uncleared.permission

data class UnclearedPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val role: String = "",
    val roleName: String = "",
    val portrait: String = "",
    val isUncleared: Boolean = false
) {
    /**
     * True when the contact is uncleared or their role is exactly "管理员".
     */
    val checked: Boolean
        get() = isUncleared || role == "管理员"
}
