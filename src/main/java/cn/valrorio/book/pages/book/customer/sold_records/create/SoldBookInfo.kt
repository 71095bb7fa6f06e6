/*
 * Holds a sold book's id, role text and two flags, and flattens them into a string-keyed map whose
 * keys match the property names.
 */
package cn.valrorio.book.pages.book.customer.sold_records.create

data class SoldBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false
) {
    /**
     * All four keys are always present, even when a field still holds its default.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "customItem" to customItem
    )
}
