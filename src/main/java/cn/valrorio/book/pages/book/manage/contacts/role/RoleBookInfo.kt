/*
 * Holds the account book fields used for role handling, with defaults so an empty instance can be
 * built.
 */
package cn.valrorio.book.pages.book.manage.contacts.role

data class RoleBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val roleName: String = "",
    val bookType: String = "",
) {
    /**
     * Keys match the property names, and no value is null because every default is zero, false or
     * empty.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "roleName" to roleName,
        "bookType" to bookType
    )
}
