/*
 * A suspending callback that turns a page index into a SmoothPagedListPage by calling
 * requestSmoothPage with the bound logger and condition. The condition is passed as its
 * MutableState holder, not as a copy of its value at construction.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.core.utils.Logger

internal class SmoothPageRequester(
    private val logger: Logger,
    private val condition: MutableState<CommonCondition>,
) : suspend (Int) -> SmoothPagedListPage<CustomerListItem> {
    override suspend fun invoke(pageIndex: Int): SmoothPagedListPage<CustomerListItem> {
        return requestSmoothPage(logger = logger, condition = condition, pageIndex = pageIndex)
    }
}
