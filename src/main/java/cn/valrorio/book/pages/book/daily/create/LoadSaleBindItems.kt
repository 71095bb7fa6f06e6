/*
 * Gets the book's bind items with kind code 4, where the cost loader uses 3.
 */
package cn.valrorio.book.pages.book.daily.create

suspend fun loadSaleBindItems(refreshedBook: DailyCreateBookState): List<Map<String, Any>> {
    return getSubjectBindItems(refreshedBook.bookId, 4)
}
