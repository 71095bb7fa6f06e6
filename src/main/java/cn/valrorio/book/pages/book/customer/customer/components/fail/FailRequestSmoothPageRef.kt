/*
 * Fetches one page of customer items by passing the page number to the parameter-based
 * requestSmoothPage overload, with the region's logger and its book, parameter and condition
 * delegates.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListPage

private suspend fun FailPagedContentRegion.requestSmoothPage(page: Int): SmoothPagedListPage<CustomerListItem> {
    val logger = logger
    val bookDelegate = bookDelegate
    val paramDelegate = paramDelegate
    val conditionDelegate = conditionDelegate
    // The page number is forwarded unchanged, with no bounds check here.
    return requestSmoothPage(
        logger = logger,
        bookDelegate = bookDelegate,
        paramDelegate = paramDelegate,
        conditionDelegate = conditionDelegate,
        page = page
    )
}
