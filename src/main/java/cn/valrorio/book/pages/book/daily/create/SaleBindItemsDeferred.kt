/*
 * Loads this book's subject bind items, always passing subject type 4.
 */
package cn.valrorio.book.pages.book.daily.create

internal suspend fun saleBindItemsDeferred(
    book: DailyCreateBookState
): List<Map<String, Any>> = getSubjectBindItems(
    bookId = book.bookId,
    subjectTypeId = 4
)
