/*
 * Suspending handler for a book tap, so callers need a coroutine. It forwards to sendToBook and
 * moves the book to the last argument.
 */
package cn.valrorio.book.pages.book.contract.setting.send

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Send the contract to the selected book. */
internal suspend fun settingSendOnBookTap(
    book: SettingSendBookItem,
    routeState: MutableState<SettingSendRouteState>,
    latestOnBack: State<() -> Unit>,
) {
    sendToBook(routeState, latestOnBack, book)
}
