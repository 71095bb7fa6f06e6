/*
 * Adapts one loaded page of customer items to the parameter-based onSmoothPageLoaded overload,
 * taking the page state, list UI state and condition, parameter and data-list delegates from the
 * enclosing FailPagedContentRegion.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListPage

private fun FailPagedContentRegion.onSmoothPageLoaded(
    page: Int,
    resp: SmoothPagedListPage<CustomerListItem>
) {
    val pageState = pageState
    val listUiState = listUiState
    val conditionDelegate = conditionDelegate
    val paramDelegate = paramDelegate
    val dataListDelegate = dataListDelegate
    // Named arguments bind each value to its parameter by name, so argument order here does not
    // matter.
    onSmoothPageLoaded(
        pageState = pageState,
        listUiState = listUiState,
        conditionDelegate = conditionDelegate,
        paramDelegate = paramDelegate,
        dataListDelegate = dataListDelegate,
        page = page,
        resp = resp
    )
}
