/*
 * Holds one external member's profile, with a derived display name.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

data class BatteryExternalMember(
    val userId: Long = 0L,
    val nickname: String = "",
    val name: String = "",
    val avatarUrl: String = "",
    val phone: String = ""
) {
    /**
     * Uses the trimmed name, or the trimmed nickname when the name is blank.
     */
    val displayName: String
        get() = name.trim().ifBlank { nickname.trim() }
}
