/*
 * Holds a book's id, role text and two flags, and turns them into a string-keyed map with one
 * entry per property.
 */
package cn.valrorio.book.pages.book.car.car_label

data class CarLabelBookData(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false,
) {
    fun toRouteMap(): Map<String, Any?> {
        // Keys repeat the property names exactly, and values keep their types, so bookId stays a
        // Long rather than text.
        return mapOf(
            "bookId" to bookId,
            "bookRole" to bookRole,
            "managerRole" to managerRole,
            "customItem" to customItem,
        )
    }
}
