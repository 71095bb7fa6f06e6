/*
 * Decides whether balances are shown, using the book's id and details.
 */
package cn.valrorio.book.pages.book.daily.create

private suspend fun showBalance(refreshedBook: DailyCreateBookState): Boolean {
    return getShowBalance(refreshedBook.bookId, refreshedBook.bookDetails)
}
