/*
 * Holds a contact's identity, role fields and maintenance-use flag, with a display-name fallback
 * and a manager check.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

data class MaintainPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val isUseMaintain: Boolean = false,
) {
    fun getDisplayName(): String {
        return name.trim().ifBlank { nickname.trim() }
    }

    /**
     * Either field must equal the literal exactly; neither is trimmed first.
     */
    fun isManager(): Boolean {
        return roleName == "管理员" || role == "管理员"
    }
}
