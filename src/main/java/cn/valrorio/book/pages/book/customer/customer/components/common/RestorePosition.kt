/*
 * Scrolls back to a saved position once data exists; an index past the end is clamped, and the
 * restore then stays pending.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

import kotlinx.coroutines.delay

/** 有待恢复的滚动位置且列表有数据时，恢复到保存的位置。 */
internal suspend fun restorePosition(
    listUiState: CustomerListUiState,
    listState: LazyListState,
    dataList: MutableState<List<CustomerListItem>>
) {
    if (!listUiState.positionRestorePending) return
    if (readDataList(dataList).isEmpty()) return

    // Waits 16 ms before reading layoutInfo, giving the list time to lay out its current items.
    delay(16)
    val totalItems = listState.layoutInfo.totalItemsCount
    val maxIndex = (totalItems - 1).coerceAtLeast(0)
    // Example: saved index 40 with 25 items gives target 24 and offset 0, so the pending flag is
    // not cleared; with 0 items maxIndex is still 0.
    val targetIndex = listUiState.firstVisibleItemIndex.coerceAtMost(maxIndex)
    val offset = if (targetIndex == listUiState.firstVisibleItemIndex) {
        listUiState.firstVisibleItemScrollOffset
    } else {
        0
    }

    listState.scrollToItem(targetIndex, offset)
    if (targetIndex == listUiState.firstVisibleItemIndex) {
        listUiState.finishPositionRestore()
    }
}
