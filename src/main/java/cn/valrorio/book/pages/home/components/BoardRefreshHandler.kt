/*
 * Adapts board refresh events into one-argument callbacks for the daily, sold and stock page
 * states. Each variant captures a state, book id, coroutine scope and list state, then passes the
 * raw payload unchanged to applyBoardEvent. The overload of applyBoardEvent that runs depends on
 * the captured state type.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class BoardRefreshHandler(
    private val dailyState: DailyPageState,
    private val bookId: Long,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        applyBoardEvent(dailyState, bookId, scope, listState, payload)
    }
}

private class SoldBoardRefreshHandler(
    private val state: SoldPageState,
    private val bookId: Long,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (Any?) -> Unit {
    override fun invoke(t: Any?) {
        applyBoardEvent(state, bookId, scope, listState, t)
    }
}

/**
 * Returns a lambda rather than a class instance, so each call creates a new callback.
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
