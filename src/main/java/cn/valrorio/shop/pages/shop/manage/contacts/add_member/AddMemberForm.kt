/*
 * Add-member form state with default role values, flattened into a map keyed by property name.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.add_member

internal data class AddMemberForm(
    val name: String = "",
    val phone: String = "",
    val role: String = "成员",
    val roleName: String = "普通成员",
) {
    /**
     * Map keys match the property names exactly.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "name" to name,
        "phone" to phone,
        "role" to role,
        "roleName" to roleName,
    )
}
