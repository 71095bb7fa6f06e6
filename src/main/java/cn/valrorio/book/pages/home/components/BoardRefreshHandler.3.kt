package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds page context so the event bus callback only supplies the raw payload.
 */
internal fun boardRefreshHandler(
    state: StockPageState,
    bookId: Long,
    scope: CoroutineScope,
    listState: LazyListState,
): (Any?) -> Unit = { payload ->
    applyBoardEvent(
        state = state,
        bookId = bookId,
        scope = scope,
        listState = listState,
        payload = payload,
    )
}
