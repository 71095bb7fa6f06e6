/*
 * Holds one contact's role assignment and flattens it into a map keyed by each property's name.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.role

data class RoleInfoModel(
    val name: String = "",
    val userId: Long = 0L,
    val role: String = "",
    val roleName: String = "",
    val phone: String = ""
) {
    /**
     * Values are placed under their own property names, so userId stays a Long in the map.
     */
    fun toRaw(): Map<String, Any?> = mapOf(
        "name" to name,
        "userId" to userId,
        "role" to role,
        "roleName" to roleName,
        "phone" to phone
    )
}
