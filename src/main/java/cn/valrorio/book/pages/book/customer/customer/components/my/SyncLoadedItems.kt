/*
 * Copies the current loaded list into the list UI state cache, then keeps the SmoothList in step.
 * An empty result clears a SmoothList that still holds items. A non-empty result is merged by item
 * id, but only once the SmoothList's first page is ready.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

/**
 * 当前列表加载结果变化后，同步更新缓存与 SmoothList。
 * 列表为空时清空 SmoothList。
 */
fun syncLoadedItems(
    listUiState: CustomerListUiState,
    state: MyPageState,
    dataListState: MutableState<List<CustomerListItem>>,
) {
    listUiState.cacheItems(dataListOf(dataListState))
    if (dataListOf(dataListState).isEmpty() && state.smoothList.totalCount() > 0) {
        state.smoothList.restoreCached(emptyList())
    } else if (dataListOf(dataListState).isNotEmpty() && state.smoothList.firstPageReady) {
        state.smoothList.synchronizeLoadedItems(dataListOf(dataListState)) { it.id }
    }
}
