/*
 * Restores a saved scroll position once the list has data. It waits one frame, then waits until
 * the lazy list has laid out at least as many items as the data list holds. It then scrolls and
 * marks the restore finished.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

import kotlinx.coroutines.flow.first

suspend fun failRestorePosition(
    listUiState: CustomerListUiState,
    listState: LazyListState,
    dataListState: MutableState<List<CustomerListItem>>,
) {
    if (!listUiState.positionRestorePending || dataListState.readDataList().isEmpty()) {
        return
    }
    withFrameNanos { }
    val targetIndex = snapshotFlow {
        listState.layoutInfo.totalItemsCount
    }.first { totalCount ->
        totalCount > 0 && totalCount >= dataListState.readDataList().size
    }.let { totalCount ->
        (totalCount - 1).coerceAtLeast(0)
    }.let { maxIndex ->
        listUiState.firstVisibleItemIndex.coerceAtMost(maxIndex)
    }
    // The saved index is clamped to the last laid-out item; for example, a saved 30 with 20 items
    // gives 19. The saved offset is used only when the index was not clamped, and otherwise the
    // scroll uses 0.
    listState.scrollToItem(
        index = targetIndex,
        scrollOffset = if (targetIndex == listUiState.firstVisibleItemIndex) {
            listUiState.firstVisibleItemScrollOffset
        } else {
            0
        }
    )
    listUiState.finishPositionRestore()
}
