/*
 * Caches the current customer list in the UI state and then reconciles the smooth list with it, in
 * that order.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

/** 缓存当前列表数据，并同步到平滑列表。 */
internal suspend fun cacheAndSyncItems(
    listUiState: CustomerListUiState,
    pageState: CommonPageState,
    dataList: MutableState<List<CustomerListItem>>
) {
    listUiState.cacheItems(readDataList(dataList))
    // If neither branch matches, such as a non-empty list before the first page is ready, the
    // smooth list is left untouched.
    if (readDataList(dataList).isEmpty() && pageState.smoothList.totalCount() > 0) {
        pageState.smoothList.restoreCached(emptyList())
    } else if (readDataList(dataList).isNotEmpty() && pageState.smoothList.firstPageReady) {
        pageState.smoothList.synchronizeLoadedItems(readDataList(dataList)) { item ->
            item.id
        }
    }
}
