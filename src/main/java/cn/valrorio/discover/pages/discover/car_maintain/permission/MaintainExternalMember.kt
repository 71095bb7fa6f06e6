/*
 * Holds an external member's identity, avatar and phone fields, with trimmed fallbacks for
 * display.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

data class MaintainExternalMember(
    val userId: Long = 0L,
    val nickname: String = "",
    val name: String = "",
    val portraitUrl: String = "",
    val portrait: String = "",
    val phone: String = "",
) {
    /**
     * Uses the trimmed name, or the trimmed nickname when name is blank.
     */
    fun getDisplayName(): String {
        return name.trim().ifBlank { nickname.trim() }
    }

    /**
     * Prefers portrait over portraitUrl, both trimmed.
     */
    fun getAvatar(): String {
        return portrait.trim().ifBlank { portraitUrl.trim() }
    }
}
