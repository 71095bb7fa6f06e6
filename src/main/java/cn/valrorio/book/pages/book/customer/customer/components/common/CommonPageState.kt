/*
 * Holds the Compose state for one customer list page. It covers a smooth paged data source, the
 * current items and condition, and flags for loading, refreshing, loading more, the go-top button
 * and bar visibility. It also holds a page number and an error index.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListDataSource

class CommonPageState(initialItems: List<CustomerListItem>) {
    /**
     * Items are keyed by id, so two entries with the same id count as the same item in this data
     * source.
     */
    val smoothList = SmoothPagedListDataSource<CustomerListItem>(
        10,
        true,
        true
    ) { item -> item.id }
    /**
     * Seeded from the items passed in, so a page built from cached items shows them before any
     * load.
     */
    val dataListState = mutableStateOf(initialItems)
    val conditionState = mutableStateOf(CommonCondition())
    val isLoadingState = mutableStateOf(false)
    val firstLoadingState = mutableStateOf(true)
    val refreshingState = mutableStateOf(false)
    val loadingMoreState = mutableStateOf(false)
    val isShowGoTopState = mutableStateOf(false)
    /**
     * Paging starts at 1, not 0.
     */
    val currentPageState = mutableIntStateOf(1)
    val errIndexState = mutableIntStateOf(0)
    val barVisibleState = mutableStateOf(true)
}
