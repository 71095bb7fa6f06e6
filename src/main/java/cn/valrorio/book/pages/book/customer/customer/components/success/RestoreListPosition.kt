/*
 * Scrolls the list back to a saved position once data exists and the layout has caught up, then
 * marks the restore as finished.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

import kotlinx.coroutines.flow.first

/**
 * 在列表数据就绪后恢复已保存的滚动位置。
 */
internal suspend fun restoreListPosition(
    listUiState: CustomerListUiState,
    listState: LazyListState,
    dataList: MutableState<List<CustomerListItem>>
) {
    if (!listUiState.positionRestorePending || successDataList(dataList).isEmpty()) return
    // Waiting one frame lets the list lay out before its item count is read.
    withFrameNanos { }
    val totalItemsCount = snapshotFlow { listState.layoutInfo.totalItemsCount }
        .first { isItemCountReady(it, dataList) }
    // A saved index of 30 with 20 laid-out rows is clamped to 19. The saved offset is then
    // replaced by 0, because it belonged to a different row.
    val index = listUiState.firstVisibleItemIndex.coerceAtMost((totalItemsCount - 1).coerceAtLeast(0))
    val offset = if (index == listUiState.firstVisibleItemIndex) {
        listUiState.firstVisibleItemScrollOffset
    } else {
        0
    }
    listState.scrollToItem(index, offset)
    listUiState.finishPositionRestore()
}
