/*
 * Turns the list's layout into a stream of scroll snapshots and hands each one to a
 * ScrollPositionCollector, suspending for as long as it keeps collecting.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

/**
 * 持续记录滚动位置并处理滚动事件。
 */
internal suspend fun trackScrollPosition(
    listState: LazyListState,
    listUiState: CustomerListUiState,
    selected: Boolean,
    pageState: SuccessPageState,
    isShowGoTop: MutableState<Boolean>
) {
    snapshotFlow {
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val total = listState.layoutInfo.totalItemsCount
        // The offset counts each row above as 90 plus the first row's own offset, so index 3
        // scrolled by 40 gives 310.
        val offset = listState.firstVisibleItemIndex * 90 +
            listState.firstVisibleItemScrollOffset
        Triple(last, total, offset)
    }.collect(
        ScrollPositionCollector(
            listUiState, listState, selected,
            pageState, isShowGoTop
        )
    )
}
