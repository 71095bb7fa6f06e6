/*
 * Restores a saved scroll position after the user returns to the page. It returns early unless a
 * restore is pending and data exists. Otherwise it waits one frame, then waits until the LazyList
 * counts at least as many items as the data list, clamps the saved index, scrolls, and clears the
 * pending flag.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

import kotlinx.coroutines.flow.first

/**
 * 回到页面后等待数据加载完成再恢复列表位置。
 */
suspend fun restorePosition(
    listUiState: CustomerListUiState,
    listState: LazyListState,
    dataListState: MutableState<List<CustomerListItem>>,
) {
    // 没有待恢复位置或列表为空时直接返回。
    if (!listUiState.positionRestorePending || dataListOf(dataListState).isEmpty()) {
        return
    }

    // 等待当前一帧提交后，再确认 LazyList 已经完成最新数据的布局注册。
    withFrameNanos { }
    // Scrolling before this could target a layout that still holds the old, shorter item count.
    val totalItems = snapshotFlow { listState.layoutInfo.totalItemsCount }
        .first { count -> count > 0 && count >= dataListOf(dataListState).size }

    // 恢复位置时把索引夹到合法范围内。
    val lastIndex = (totalItems - 1).coerceAtLeast(0)
    val index = listUiState.firstVisibleItemIndex.coerceAtMost(lastIndex)
    // The saved offset belongs only to the saved item, so with saved index 40 and 25 items the
    // index clamps to 24 and the offset to 0.
    val offset = if (index == listUiState.firstVisibleItemIndex) {
        listUiState.firstVisibleItemScrollOffset
    } else {
        0
    }
    listState.scrollToItem(index, offset)
    listUiState.finishPositionRestore()
}
