/*
 * Caches the current customer list in the list UI state, then makes the smooth list match it by
 * either clearing it or syncing it by item id.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

fun failCacheItems(
    listUiState: CustomerListUiState,
    pageState: FailPageState,
    dataListState: MutableState<List<CustomerListItem>>,
) {
    listUiState.cacheItems(dataListState.readDataList())
    // If neither branch matches, for example non-empty data before the first page is ready, the
    // smooth list is left as it is.
    if (dataListState.readDataList().isEmpty() && pageState.smoothList.totalCount() > 0) {
        pageState.smoothList.restoreCached(emptyList())
    } else if (dataListState.readDataList().isNotEmpty() && pageState.smoothList.firstPageReady) {
        pageState.smoothList.synchronizeLoadedItems(dataListState.readDataList()) { item -> item.id }
    }
}
