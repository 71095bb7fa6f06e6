package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds book id, scope and list state so board events only need the payload.
 */
class BoardRefreshHandler(
    private val dailyState: DailyPageState,
    private val bookId: Long,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (Any?) -> Unit {
    /**
     * The payload is passed through untyped to applyBoardEvent.
     */
    override fun invoke(payload: Any?) {
        applyBoardEvent(dailyState, bookId, scope, listState, payload)
    }
}
