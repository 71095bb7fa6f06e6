/*
 * Gets the book's bind items with kind code 3, where the sale loader uses 4.
 */
package cn.valrorio.book.pages.book.daily.create

suspend fun loadCostBindItems(refreshedBook: DailyCreateBookState): List<Map<String, Any>> {
    return getSubjectBindItems(refreshedBook.bookId, 3)
}
