/*
 * Loads the approval flows for a book, passing only its book id.
 */
package cn.valrorio.book.pages.book.daily.create

private suspend fun approvalFlows(refreshedBook: DailyCreateBookState): List<Map<String, Any?>> {
    return getApprovalFlows(refreshedBook.bookId)
}
