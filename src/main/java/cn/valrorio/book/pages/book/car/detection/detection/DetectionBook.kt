/*
 * Carries a book id, a role string and two flags, and flattens them into a string-keyed map.
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionBook(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val detectSort: Boolean = false
) {
    /**
     * Keys repeat the property names, so renaming a property leaves its map key unchanged unless
     * edited here too.
     */
    fun toPayload(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "detectSort" to detectSort
    )
}
