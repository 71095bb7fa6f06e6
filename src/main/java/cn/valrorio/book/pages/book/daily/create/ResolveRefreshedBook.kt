/*
 * Reads the book id from the delegate and resolves fresh state for it, but never writes that state
 * back into the delegate.
 */
package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState

suspend fun resolveRefreshedBook(bookDelegate: MutableState<DailyCreateBookState>): DailyCreateBookState {
    return resolveBookState(bookDelegate.value.bookId)
}
