/*
 * Carries a book's ids, role data, flags, an optional showChuru and a contact list.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruBookLite(
    val bookId: Long = 0,
    val roleId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false,
    val showChuru: Boolean? = null,
    val contacts: List<ChuruPerson> = emptyList()
) {
    /**
     * Copies six fields into a string-keyed map. Contacts are left out, and showChuru may stay
     * null, so values are typed Any?.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "bookId" to bookId,
            "roleId" to roleId,
            "bookRole" to bookRole,
            "managerRole" to managerRole,
            "customItem" to customItem,
            "showChuru" to showChuru
        )
    }
}
