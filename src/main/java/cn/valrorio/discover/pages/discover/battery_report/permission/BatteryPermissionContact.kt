/*
 * Holds one book contact's profile, role and battery-use flag, and derives a display name and a
 * manager check from them.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

data class BatteryPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val role: String = "",
    val roleName: String = "",
    val isUseBattery: Boolean = false
) {
    /**
     * Uses the trimmed name, falling back to the trimmed nickname when the name is blank.
     */
    val displayName: String
        get() = name.trim().ifBlank { nickname.trim() }

    // The book's creator, whose permission cannot be switched off.
    val isManager: Boolean
        get() = roleName == "管理员" || role == "管理员"
}
