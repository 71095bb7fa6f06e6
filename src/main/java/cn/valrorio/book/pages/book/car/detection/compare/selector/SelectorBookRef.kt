/*
 * Wraps a book id and turns it into a one-entry payload map.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

internal data class SelectorBookRef(
    val bookId: Long = 0
) {
    fun toPayload(): Map<String, Any?> = mapOf("bookId" to bookId)
}
