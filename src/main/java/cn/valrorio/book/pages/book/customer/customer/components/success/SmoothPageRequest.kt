/*
 * Wraps requestSmoothPage as a suspending function from page number to a page of customer items.
 * It binds the logger, book, parameters, smooth list source, tip mode and condition, so a paged
 * source can fetch pages on demand.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.core.utils.Logger

internal class SmoothPageRequest(
    private val logger: Logger,
    private val book: MutableState<SuccessBookInfo>,
    private val param: MutableState<SuccessParam>,
    private val smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    private val tipMode: Boolean,
    private val condition: MutableState<SuccessCondition>
) : suspend (Int) -> SmoothPagedListPage<CustomerListItem> {
    /**
     * Suspends until requestSmoothPage finishes and returns its page as is.
     */
    override suspend fun invoke(page: Int): SmoothPagedListPage<CustomerListItem> =
        requestSmoothPage(logger, book, param, smoothList, tipMode, condition, page)
}
