/*
 * Captures the logger, book, param, tipMode and condition, so a page fetch can be called with only
 * a page number. Invoking it suspends on requestSmoothPage and returns its SmoothPagedListPage of
 * CustomerListItem.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.core.utils.Logger

private class SmoothPageRequester(
    private val logger: Logger,
    private val book: MutableState<MyBookInfo>,
    private val param: MutableState<MyParam>,
    private val tipMode: String,
    private val condition: MutableState<MyCondition>,
) {
    /**
     * The state holders are stored rather than their values, so every call passes the same state
     * objects to requestSmoothPage.
     */
    suspend operator fun invoke(page: Int): SmoothPagedListPage<CustomerListItem> {
        return requestSmoothPage(logger, book, param, tipMode, condition, page)
    }
}
