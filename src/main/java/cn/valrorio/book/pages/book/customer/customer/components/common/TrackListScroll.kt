/*
 * Turns the list's first visible index, its offset and its scrolling flag into go-top button and
 * page bar visibility. While scrolling, it adds up movement in one direction and hands the total
 * to hideBarOnScrollingDelta. When scrolling stops, it calls maybeShowBarOnRelease and resets that
 * total. The collect suspends for as long as the calling coroutine runs.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import kotlin.math.sign

internal suspend fun trackListScroll(
    listState: LazyListState,
    listUiState: CustomerListUiState,
    isShowGoTop: MutableState<Boolean>,
    selected: Boolean,
    barVisible: MutableState<Boolean>,
    latestOnPageBarVisibilityChange: State<(Boolean) -> Unit>,
) {
    var lastIndex: Int = listState.firstVisibleItemIndex
    var lastOffset: Int = listState.firstVisibleItemScrollOffset
    // Distance scrolled since the last change of direction, and that direction (-1, 0 or 1).
    var accumulatedDelta: Int = 0
    var lastDirection: Int = 0
    snapshotFlow {
        Triple(
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
            listState.isScrollInProgress,
        )
    }.collect collectBlock@{ (index: Int, offset: Int, scrolling: Boolean) ->
        isShowGoTop.value = index > 0
        listUiState.setScrolling(scrolling)
        if (!scrolling) {
            maybeShowBarOnRelease(
                selected = selected,
                barVisible = barVisible,
                latestOnPageBarVisibilityChange = latestOnPageBarVisibilityChange,
                goTopVisible = (isShowGoTop.value),
            )
            accumulatedDelta = 0
            lastDirection = 0
            lastIndex = index
            lastOffset = offset
            return@collectBlock
        }
        // An index change is counted in items, and otherwise the offset change is used. For
        // example, offset 40 to 100 at index 3 gives 60, while index 3 to index 4 gives 1.
        val delta: Int = if (index != lastIndex) index - lastIndex else offset - lastOffset
        val direction: Int = delta.sign
        // A zero delta keeps the running total. A reversal, such as from -1 to 1, restarts it, so
        // only movement since the last change of direction counts.
        if (direction != 0 && direction != lastDirection) {
            accumulatedDelta = 0
            lastDirection = direction
        }
        accumulatedDelta += delta
        hideBarOnScrollingDelta(
            selected = selected,
            barVisible = barVisible,
            latestOnPageBarVisibilityChange = latestOnPageBarVisibilityChange,
            scrolling = scrolling,
            delta = accumulatedDelta,
        )
        lastIndex = index
        lastOffset = offset
    }
}
