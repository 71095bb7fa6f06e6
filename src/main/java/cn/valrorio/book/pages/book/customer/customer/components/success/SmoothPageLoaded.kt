/*
 * Wraps onSmoothPageLoaded as a function of page number and page data. It binds the list UI state,
 * condition, parameters, smooth list source and data list, so a paged source can report each
 * loaded page through it.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage

internal class SmoothPageLoaded(
    private val listUiState: CustomerListUiState,
    private val condition: MutableState<SuccessCondition>,
    private val param: MutableState<SuccessParam>,
    private val smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    private val dataList: MutableState<List<CustomerListItem>>
) : (Int, SmoothPagedListPage<CustomerListItem>) -> Unit {
    /**
     * Each loaded page is forwarded with its page number unchanged.
     */
    override fun invoke(page: Int, pageData: SmoothPagedListPage<CustomerListItem>) {
        onSmoothPageLoaded(listUiState, condition, param, smoothList, dataList, page, pageData)
    }
}
