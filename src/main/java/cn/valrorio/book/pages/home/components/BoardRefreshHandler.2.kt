package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the sold page state and list to board refresh events, passing any payload through.
 */
private class BoardRefreshHandler(
    private val state: SoldPageState,
    private val bookId: Long,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (Any?) -> Unit {
    override fun invoke(t: Any?) {
        applyBoardEvent(state, bookId, scope, listState, t)
    }
}
