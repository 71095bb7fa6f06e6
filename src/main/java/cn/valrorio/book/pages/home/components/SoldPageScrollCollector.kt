/*
 * Collects first-visible item index and offset pairs from a lazy list, stores them in the page
 * state, and decides whether the page bar is shown. At the top of the list the bar is always
 * shown. During a user scroll, a move of more than 30 units hides the bar going forward and shows
 * it going back, at most once per 200 ms.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

private class SoldPageScrollCollector(
    private val state: SoldPageState,
    private val listState: LazyListState,
    private val onPageBarVisibleChange: (Boolean) -> Unit
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstIndex, firstOffset) = value
        state.firstVisibleItemIndex = firstIndex
        state.firstVisibleItemScrollOffset = firstOffset
        // Rough scroll position built from item index and pixel offset
        val current = firstIndex * 1000 + firstOffset
        if (!listState.canScrollBackward) {
            state.previousScrollOffset = current
            onPageBarVisibleChange(true)
            return
        }
        if (!listState.isScrollInProgress) {
            state.previousScrollOffset = current
            return
        }
        // With a previous value of 2150 and a current value of 2100, the delta is -50, which shows
        // the bar.
        val delta = current - state.previousScrollOffset
        val topTime = System.currentTimeMillis()
        if (topTime > state.barAnimUntil && abs(delta) > 30) {
            onPageBarVisibleChange(delta < 0)
            state.previousScrollOffset = current
            state.barAnimUntil = topTime + 200
        }
    }
}
