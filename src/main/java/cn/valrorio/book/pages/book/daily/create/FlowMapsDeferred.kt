/*
 * Loads the book's approval flows by its book id.
 */
package cn.valrorio.book.pages.book.daily.create

suspend fun flowMapsDeferred(book: DailyCreateBookState): List<Map<String, Any?>> {
    return getApprovalFlows(book.bookId)
}
