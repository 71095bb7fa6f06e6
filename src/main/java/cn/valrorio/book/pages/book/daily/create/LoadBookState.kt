/*
 * Loads book state by passing the id straight to resolveBookState.
 */
package cn.valrorio.book.pages.book.daily.create

suspend fun loadBookState(bookId: Long): DailyCreateBookState {
    return resolveBookState(bookId)
}
