/*
 * A callback object that is invoked with a page index and a loaded page. It forwards both to
 * onSmoothPageLoaded, together with the page state, list UI state, condition, current page counter
 * and data list bound at construction. These are the creator's own MutableState objects, so any
 * writes made there show up in the state the creator reads.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListPage

internal class SmoothPageLoadedHandler(
    private val pageState: CommonPageState,
    private val listUiState: CustomerListUiState,
    private val condition: MutableState<CommonCondition>,
    private val currentPage: MutableIntState,
    private val dataList: MutableState<List<CustomerListItem>>,
) : (Int, SmoothPagedListPage<CustomerListItem>) -> Unit {
    override fun invoke(pageIndex: Int, page: SmoothPagedListPage<CustomerListItem>) {
        onSmoothPageLoaded(
            pageState = pageState,
            listUiState = listUiState,
            condition = condition,
            currentPage = currentPage,
            dataList = dataList,
            pageIndex = pageIndex,
            loadedPage = page,
        )
    }
}
