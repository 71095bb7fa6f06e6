/*
 * Collects (first visible index, offset) pairs from a list, saves them into state, and shows or
 * hides the page bar by scroll direction.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class StockPageScrollCollector(
    private val state: StockPageState,
    private val listState: LazyListState,
    private val onPageBarVisibleChange: (Boolean) -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        state.firstVisibleItemIndex = index
        state.firstVisibleItemScrollOffset = offset
        // Treats each item as 1000 units, so index 2 with offset 40 gives 2040.
        val offsetEst = index * 1000 + offset
        if (!listState.canScrollBackward) {
            state.previousScrollOffset = offsetEst
            onPageBarVisibleChange(true)
        } else if (!listState.isScrollInProgress) {
            state.previousScrollOffset = offsetEst
        } else {
            val delta = offsetEst - state.previousScrollOffset
            val now = System.currentTimeMillis()
            // Reacts only to moves over 30 units and at most once per 200 ms. Scrolling up gives a
            // negative delta and shows the bar.
            if (now > state.barAnimUntil && kotlin.math.abs(delta) > 30) {
                onPageBarVisibleChange(delta < 0)
                state.previousScrollOffset = offsetEst
                state.barAnimUntil = now + 200L
            }
        }
    }
}
