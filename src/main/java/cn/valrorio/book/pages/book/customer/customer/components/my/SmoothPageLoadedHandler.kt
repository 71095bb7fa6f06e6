/*
 * Bundles the page, UI, condition, param and data-list state into one callable object, so a
 * page-loaded callback can be handed over as a single value. Each call forwards to
 * onSmoothPageLoaded with the page number and its loaded data.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListPage

private class SmoothPageLoadedHandler(
    private val pageState: MyPageState,
    private val listUiState: CustomerListUiState,
    private val condition: MutableState<MyCondition>,
    private val param: MutableState<MyParam>,
    private val dataList: MutableState<List<CustomerListItem>>,
) {
    operator fun invoke(page: Int, data: SmoothPagedListPage<CustomerListItem>) {
        onSmoothPageLoaded(pageState, listUiState, condition, param, dataList, page, data)
    }
}
