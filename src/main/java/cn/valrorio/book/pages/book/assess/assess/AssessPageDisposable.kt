/*
 * Cleans up when the assess page leaves composition. It unsubscribes the page's four event
 * listeners by their registration ids, saves the list's scroll position to
 * AssessListPositionCache, and clears the navigation state. Each id must be the one returned when
 * that handler was registered, or the old handler stays subscribed.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

class AssessPageDisposable(
    private val reloadId: String,
    private val refreshId: String,
    private val billUpdatedId: String,
    private val routeTransitionId: String,
    private val initialBookId: Long,
    private val listState: LazyListState,
    private val currentBookId: MutableState<Long>,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState
) : DisposableEffectResult {
    /**
     * Listener removal runs before the position is saved, so no event can arrive during teardown.
     */
    override fun dispose() {
        EventUtil.off("assess.reload", reloadId)
        EventUtil.off("refreshAssess", refreshId)
        EventUtil.off("assess.bill.updated", billUpdatedId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)

        // Remember the scroll position of the current book, falling back to the initial one
        AssessListPositionCache.update(
            currentBookId.value.takeIf { it > 0L } ?: initialBookId,
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset
        )
        // Clearing the pressed key and zeroing the request id prevent a stale navigation request
        // from being taken up when the page is composed again.
        navigationPressedKey.value = ""
        navigationTransitionRequestId.longValue = 0L
    }
}
