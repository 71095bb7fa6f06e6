/*
 * Holds a contact and their role in a book, with a fallback display name, a way to swap the role
 * by copy, and conversion to a route map.
 */
package cn.valrorio.book.pages.book.manage.contacts.role

data class RoleContactInfo(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val phone: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleId: Long = 0L,
    val roleName: String = "",
) {
    /**
     * Tries name, then nickname, then phone, skipping blank values; a blank name and an empty
     * nickname give the phone.
     */
    val displayName: String
        get() = name.ifBlank { nickname.ifBlank { phone } }

    /**
     * Returns a new instance and leaves the receiver unchanged, since copy keeps every other
     * field.
     */
    fun withRole(
        nextRole: String,
        nextRoleId: Long,
        nextRoleName: String
    ): RoleContactInfo = copy(
        role = nextRole,
        roleId = nextRoleId,
        roleName = nextRoleName
    )

    /**
     * Keys match the property names, so a reader of the map can look fields up by the same names.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "nickname" to nickname,
        "phone" to phone,
        "portrait" to portrait,
        "role" to role,
        "roleId" to roleId,
        "roleName" to roleName
    )
}
