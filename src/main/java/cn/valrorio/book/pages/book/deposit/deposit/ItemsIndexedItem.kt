/*
 * Renders one deposit order as a card in a lazy list and hands its click, with the item's index,
 * to handleOrderClick.
 */
package cn.valrorio.book.pages.book.deposit.deposit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun ItemsIndexedItem(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: Int,
    items: List<DepositOrderItem>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    orderList: androidx.compose.runtime.MutableState<List<DepositOrderItem>>,
) {
    // Throws if index is outside items, so the index must come from iterating this same list.
    val item = items[index]
    // The click handler receives the index and orderList rather than the item itself.
    DepositOrderCard(
        item = item,
        onClick = {
            handleOrderClick(
                coroutineScope = coroutineScope,
                orderList = orderList,
                latestOnNavigate = latestOnNavigate,
                index = index,
            )
        },
    )
}
