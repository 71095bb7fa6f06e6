/*
 * The suspending click handler for one customer row. It forwards the item, the simpleMode flag,
 * the list UI state, the logger, the data list and the navigation callback unchanged to
 * onCustomerClick. The navigation callback is passed as a State, so its value can be read at click
 * time.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

internal suspend fun stableItemClick(
    item: CustomerListItem,
    simpleMode: Boolean,
    listUiState: CustomerListUiState,
    logger: Logger,
    dataList: MutableState<List<CustomerListItem>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    onCustomerClick(
        simpleMode = simpleMode,
        listUiState = listUiState,
        logger = logger,
        dataList = dataList,
        latestOnNavigate = latestOnNavigate,
        item = item,
    )
}
