/*
 * Holds one removed member's display fields for the contacts history list, offering a keyword
 * filter and a conversion back to a map for navigation.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

data class HistoryMemberState(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val delTime: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    // Matches either way round: the keyword inside the name/phone, or the name/phone inside the keyword.
    fun matches(keyword: String): Boolean {
        val key = keyword.trim()
        // A blank or whitespace-only keyword matches every member, so an empty search shows the
        // whole list.
        if (key.isBlank()) return true
        // The isNotEmpty guards are needed because any string contains the empty string; without
        // them a member with no name would match every keyword. Example: name "Li" matches keyword
        // "Li Wei".
        return name.contains(key) || (name.isNotEmpty() && key.contains(name)) ||
            phone.contains(key) || (phone.isNotEmpty() && key.contains(phone))
    }

    fun toRouteMap(): Map<String, Any?> {
        // A non-empty raw map is returned unchanged, so any extra keys it carries survive routing.
        if (raw.isNotEmpty()) return raw
        return mapOf(
            "userId" to userId,
            "name" to name,
            "phone" to phone,
            "portrait" to portrait,
            "role" to role,
            "roleName" to roleName,
            "delTime" to delTime,
        )
    }
}
