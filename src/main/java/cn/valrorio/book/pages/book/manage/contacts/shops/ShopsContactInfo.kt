/*
 * Carries a contact's fields with blank defaults and turns them into a route argument map.
 */
package cn.valrorio.book.pages.book.manage.contacts.shops

internal data class ShopsContactInfo(
    val userId: Long = 0,
    val phone: String = "",
    val name: String = "",
    val role: String = "",
    val roleName: String = "",
    val portrait: String = "",
    val nickname: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    /**
     * A non-empty raw map is returned unchanged. Otherwise the seven fields are mapped, e.g.
     * defaults give userId 0 and empty strings.
     */
    fun toRouteMap(): Map<String, Any?> {
        return if (raw.isNotEmpty()) raw else mapOf(
            "userId" to userId,
            "phone" to phone,
            "name" to name,
            "role" to role,
            "roleName" to roleName,
            "portrait" to portrait,
            "nickname" to nickname,
        )
    }
}
