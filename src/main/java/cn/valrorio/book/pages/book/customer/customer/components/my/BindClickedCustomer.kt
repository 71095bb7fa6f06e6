/*
 * Passes a clicked customer list item on to bindCustomer. It puts the item last in the argument
 * list and passes the logger, callback id, book state and back handler through unchanged.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

internal suspend fun bindClickedCustomer(
    item: CustomerListItem,
    logger: Logger,
    bindCallbackId: String,
    book: MutableState<MyBookInfo>,
    latestOnBack: State<() -> Unit>
) {
    bindCustomer(logger, bindCallbackId, book, latestOnBack, item)
}
