/*
 * Stores the current customer list in the UI state and preloads its images, then brings the paged
 * data source in line with that list.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.preloadSoldCustomerImages
import cn.valrorio.common.components.SmoothPagedListDataSource

/**
 * 缓存当前列表数据，并按需与分页缓存项进行同步或恢复。
 */
internal suspend fun cacheAndSyncItems(
    listUiState: CustomerListUiState,
    context: Context,
    dataList: MutableState<List<CustomerListItem>>,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>
) {
    listUiState.cacheItems(successDataList(dataList))
    preloadSoldCustomerImages(context, successDataList(dataList))
    // An empty list against a source that still counts items resets the source to empty, so rows
    // that no longer exist are dropped.
    if (successDataList(dataList).isEmpty() && successSmoothList(smoothList).totalCount() > 0) {
        successSmoothList(smoothList).restoreCached(emptyList())
    } else if (successDataList(dataList).isNotEmpty() && successSmoothList(smoothList).firstPageReady) {
        // Loaded items are matched to the list by id, and only once the source's first page is
        // ready.
        successSmoothList(smoothList).synchronizeLoadedItems(successDataList(dataList)) { it.id }
    }
}
