/*
 * Carries book settings for the detection items page; toPayload exposes all four fields in a map
 * keyed by their property names.
 */
package cn.valrorio.book.pages.book.car.detection.items

data class ItemsDetectionBook(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val detectSort: Boolean = false
) {
    fun toPayload(): Map<String, Any?> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "detectSort" to detectSort
    )
}
