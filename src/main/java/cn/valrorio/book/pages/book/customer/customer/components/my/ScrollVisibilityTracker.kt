/*
 * Watches the list's scroll position and drives two UI flags: the go-to-top button, and a bar that
 * hides on sustained downward scrolling and reappears on sustained upward scrolling. A snapshot
 * flow emits the first visible index, its offset and whether a scroll is in progress. Each
 * emission updates the button first, then either resets the step counters or counts direction
 * steps against thresholds from CustomerListUiTokens. Bar changes are written to barVisible and
 * reported through the latest callback.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

private suspend fun scrollVisibilityTracker(
    listState: LazyListState,
    pageState: MyPageState,
    listUiState: CustomerListUiState,
    isShowGoTop: MutableState<Boolean>,
    selected: Boolean,
    barVisible: MutableState<Boolean>,
    latestOnPageBarVisibilityChange: State<(Boolean) -> Unit>,
) {
    // This baseline makes the first emission's delta zero.
    var prevIndex = listState.firstVisibleItemIndex
    var prevOffset = listState.firstVisibleItemScrollOffset
    var downSteps = 0
    var upSteps = 0
    // collect suspends until the calling coroutine is cancelled; snapshotFlow emits whenever the
    // triple changes.
    snapshotFlow { scrollSnapshot(listState) }.collect { (index, offset, scrolling) ->
        val go = index > CustomerListUiTokens.GoTopShowFirstIndex || (index == CustomerListUiTokens.GoTopShowFirstIndex && offset > CustomerListUiTokens.GoTopShowOffsetPx)
        if (isShowGoTop.value != go) isShowGoTop.value = go
        // When not selected or not scrolling, only the baseline moves and the counters reset, so
        // the next scroll starts counting from zero.
        if (!selected) {
            prevIndex = index
            prevOffset = offset
            downSteps = 0
            upSteps = 0
            return@collect
        }
        if (!scrolling) {
            prevIndex = index
            prevOffset = offset
            downSteps = 0
            upSteps = 0
            return@collect
        }
        // While the filter is open the bar always stays visible.
        if (listUiState.showFilter.value || listUiState.filterPanel.isExpanded) {
            if (!barVisible.value) {
                barVisible.value = true
                latestOnPageBarVisibilityChange.value(true)
            }
            prevIndex = index
            prevOffset = offset
            downSteps = 0
            upSteps = 0
            return@collect
        }

        // Across item boundaries only the direction counts, since offsets of different items can't
        // be compared.
        val dIndex = if (index > prevIndex) 1 else if (index < prevIndex) -1 else 0
        val dOffset = if (index == prevIndex) (offset - prevOffset) else 0
        // Within one item, the pixel change must exceed ScrollOffsetDeltaThresholdPx either way;
        // smaller jitter counts as neither direction and leaves both counters unchanged.
        val down = dIndex > 0 || (dIndex == 0 && dOffset > CustomerListUiTokens.ScrollOffsetDeltaThresholdPx)
        val up = dIndex < 0 || (dIndex == 0 && dOffset < -CustomerListUiTokens.ScrollOffsetDeltaThresholdPx)

        // Count consecutive steps in one direction before toggling the bar.
        if (down) {
            downSteps++
            upSteps = 0
        } else if (up) {
            upSteps++
            downSteps = 0
        }

        // Each condition checks the current bar state, so at most one branch can apply. The
        // counters reset after a toggle, so the opposite change needs a fresh run of steps.
        val shouldHide = barVisible.value && downSteps >= CustomerListUiTokens.BarHideStepsThreshold
        val shouldShow = !barVisible.value && upSteps >= CustomerListUiTokens.BarShowStepsThreshold
        when {
            shouldHide -> {
                barVisible.value = false
                latestOnPageBarVisibilityChange.value(false)
                downSteps = 0
                upSteps = 0
            }
            shouldShow -> {
                barVisible.value = true
                latestOnPageBarVisibilityChange.value(true)
                downSteps = 0
                upSteps = 0
            }
        }

        // The baseline advances on every scrolling emission, so deltas are always measured step to
        // step.
        prevIndex = index
        prevOffset = offset
    }
}

private fun scrollSnapshot(state: LazyListState) = Triple(
    state.firstVisibleItemIndex,
    state.firstVisibleItemScrollOffset,
    state.isScrollInProgress,
)
