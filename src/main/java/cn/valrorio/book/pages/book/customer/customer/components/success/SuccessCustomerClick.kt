/*
 * Suspends while it hands a clicked customer item, the book state, logger, callback id and latest
 * back action to bindCustomer unchanged; any result or failure comes from that call.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

internal suspend fun bindCustomerClick(
    item: CustomerListItem,
    bindCallbackId: String,
    book: MutableState<SuccessBookInfo>,
    logger: Logger,
    latestOnBack: State<() -> Unit>
) {
    bindCustomer(
        bindCallbackId = bindCallbackId,
        book = book,
        logger = logger,
        latestOnBack = latestOnBack,
        item = item
    )
}
