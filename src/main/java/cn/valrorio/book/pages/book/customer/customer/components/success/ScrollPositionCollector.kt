/*
 * Receives scroll snapshots and saves the list's current first visible index and offset into the
 * UI state, unless that saving is protected. It then passes the snapshot's combined offset on to
 * handleSuccessScroll.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val listUiState: CustomerListUiState,
    private val listState: LazyListState,
    private val selected: Boolean,
    private val pageState: SuccessPageState,
    private val isShowGoTop: MutableState<Boolean>
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        // Only the third value, the combined offset, is used here. The saved position is read from
        // the list state itself.
        val (_, _, scrollOffset) = value
        if (!listUiState.isScrollPositionProtected) {
            listUiState.updateScrollPosition(
                firstVisibleItemIndex = listState.firstVisibleItemIndex,
                offset = listState.firstVisibleItemScrollOffset
            )
        }
        handleSuccessScroll(
            selected, pageState, isShowGoTop,
            scrollOffset
        )
    }
}
