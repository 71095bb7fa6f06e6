/*
 * Holds one book's id and name, and turns them into a string-keyed map.
 */
package cn.valrorio.finance.pages.bookset.manage.booksets

internal data class BookLinkInfo(
    val bookId: Long = 0L,
    val bookName: String = ""
) {
    fun toEventData(): Map<String, Any> = mapOf("bookId" to bookId, "bookName" to bookName)
}
