/*
 * Passes the book id and both flags unchanged to loadSaleShowBalance and returns whatever Boolean
 * it gives back.
 */
package cn.valrorio.book.pages.book.car.sale

private suspend fun showBalanceDeferred(
    bookId: Long,
    bookDetails: Boolean,
    currentShowBalance: Boolean
): Boolean = loadSaleShowBalance(bookId, bookDetails, currentShowBalance)
