/*
 * Collects first-visible index and offset pairs from a list, saves them into DailyPageState, and
 * decides when the page bar is shown or hidden.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

class DailyPageScrollCollector<T>(
    private val dailyState: DailyPageState,
    private val listState: LazyListState,
    private val onPageBarVisibleChange: (Boolean) -> Unit
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        dailyState.firstVisibleItemIndex = index
        dailyState.firstVisibleItemScrollOffset = offset

        // Combined scroll position: item index weighted above the in-item offset
        val current = index * 1000 + offset
        // At the top of the list, the bar is always shown and the baseline is reset.
        if (!listState.canScrollBackward) {
            dailyState.previousScrollOffset = current
            onPageBarVisibleChange(true)
        } else if (listState.isScrollInProgress) {
            // For example, if the baseline is 2100 and the list reaches index 2 at offset 150,
            // delta is 50.
            val delta = current - dailyState.previousScrollOffset
            val now = System.currentTimeMillis()
            // Movement must exceed 30 units, and any earlier toggle's 200 ms lock must have ended.
            if (now > dailyState.barAnimUntil && abs(delta) > 30) {
                // A negative delta means scrolling toward the top, so the bar is shown; a positive
                // delta hides it.
                val targetVisible = delta < 0
                onPageBarVisibleChange(targetVisible)
                dailyState.previousScrollOffset = current
                dailyState.barAnimUntil = now + 200L
            }
        } else {
            // While the list is idle, the baseline follows the position so the next drag measures
            // only its own movement.
            dailyState.previousScrollOffset = current
        }
    }
}
