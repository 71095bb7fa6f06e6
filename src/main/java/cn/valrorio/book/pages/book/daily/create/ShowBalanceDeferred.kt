/*
 * Hands the book's id and details to getShowBalance and returns its flag.
 */
package cn.valrorio.book.pages.book.daily.create

internal suspend fun showBalanceDeferred(
    book: DailyCreateBookState
): Boolean = getShowBalance(
    bookId = book.bookId,
    bookDetails = book.bookDetails
)
