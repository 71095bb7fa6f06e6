package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class PopularizeNestedScrollConnection(
    private val parentListState: LazyListState?,
    private val listState: LazyListState
) : NestedScrollConnection {
    // Lets the parent list take vertical scroll first: upward while it is at its first item,
    // downward once the inner list is back at its top.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Without a parent list nothing is consumed and the inner list scrolls alone.
        val parentState = parentListState ?: return Offset.Zero
        if (available.y < 0f && parentState.firstVisibleItemIndex == 0) {
            // dispatchRawDelta takes the opposite sign of available.y, so both the delta and the
            // result are negated to report consumption in the child's frame.
            val consumedY = -parentState.dispatchRawDelta(-available.y)
            return Offset(0f, consumedY)
        }
        // Downward scroll goes to the parent only when the inner list sits exactly at its top and
        // the parent is scrolled away from its own top.
        if (
            available.y > 0f &&
            listState.firstVisibleItemIndex == 0 &&
            listState.firstVisibleItemScrollOffset == 0 &&
            (parentState.firstVisibleItemIndex > 0 || parentState.firstVisibleItemScrollOffset > 0)
        ) {
            val consumedY = -parentState.dispatchRawDelta(-available.y)
            return Offset(0f, consumedY)
        }
        return Offset.Zero
    }
}
