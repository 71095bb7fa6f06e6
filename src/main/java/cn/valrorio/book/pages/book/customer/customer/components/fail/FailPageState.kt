/*
 * Gathers the observable Compose state of a single paged customer list screen in one holder, so
 * composables and loading code read and write the same values. A paged data source and a plain
 * data list live side by side, and the plain list starts from the items passed to the constructor.
 * The loading, refreshing and visibility flags start off, and the keyword, error index and last
 * book id start empty or zero.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListDataSource

class FailPageState(initialItems: List<CustomerListItem>) {
    /**
     * Pages hold 10 items, matched by id; the list itself asks for its first page (as the my list's does).
     */
    val smoothList = SmoothPagedListDataSource<CustomerListItem>(
        10,
        true,
        true,
        { it.id }
    )
    val bookState = mutableStateOf(FailBookInfo())
    val paramState = mutableStateOf(defaultParam())
    val conditionState = mutableStateOf(FailCondition())
    val dataListState = mutableStateOf(initialItems)
    val selectedListState = mutableStateOf(emptyList<FailSelectedFilterItem>())
    val isLoadingState = mutableStateOf(false)
    /**
     * Starts true, unlike the other loading flags, so the screen begins in its first-load state.
     */
    val firstLoadingState = mutableStateOf(true)
    val refreshingState = mutableStateOf(false)
    val loadingMoreState = mutableStateOf(false)
    val pendingReloadState = mutableStateOf(false)
    val isShowGoTopState = mutableStateOf(false)
    val keywordState = mutableStateOf("")
    val errIndexState = mutableIntStateOf(0)
    val lastBookIdState = mutableStateOf(0L)
    /**
     * A plain field rather than state, so updating it on each scroll never triggers recomposition.
     */
    var lastScrollY: Int = 0
}
