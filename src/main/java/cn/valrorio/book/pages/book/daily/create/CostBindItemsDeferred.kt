/*
 * Fetches the book's subject bind items with the fixed second argument 3.
 */
package cn.valrorio.book.pages.book.daily.create

suspend fun costBindItemsDeferred(book: DailyCreateBookState): List<Map<String, Any?>> {
    return getSubjectBindItems(book.bookId, 3)
}
