/*
 * Handles an update event for the customer list. It first fires bind-bills.update with an empty
 * map. It then calls reload only when three things are true: no item was patched in place, the
 * event data gives no non-empty map, and the page is not returning from a child route. All the
 * list, paging and loading states it receives go to reload unchanged.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger

internal suspend fun updateSubscriptionReload(
    updatedCurrentItem: Boolean,
    data: Any,
    listUiState: CustomerListUiState,
    latestReturningFromChildRoute: State<Boolean>,
    listState: LazyListState,
    dataList: MutableState<List<CustomerListItem>>,
    condition: MutableState<MyCondition>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    state: MyPageState,
    logger: Logger,
    book: MutableState<MyBookInfo>,
    param: MutableState<MyParam>,
    tipMode: String,
    firstLoading: MutableState<Boolean>,
    errIndex: MutableIntState
) {
    // Fired before any check, so listeners hear of the update even when the list is not reloaded.
    EventUtil.fire("bind-bills.update", emptyMap<String, Any>())
    // Reload only when no item was patched in place and no payload came with the event
    if (!updatedCurrentItem && data.asMap().isNullOrEmpty()) {
        // Whether the page is returning from a child route is decided from listUiState and the
        // latest flag. If it is, the reload is skipped.
        if (!isReturningFromChildRouteNow(listUiState, latestReturningFromChildRoute)) {
            reload(
                listState,
                dataList,
                condition,
                isLoading,
                pendingReload,
                needsReload,
                refreshing,
                loadingMore,
                listUiState,
                state,
                logger,
                book,
                param,
                tipMode,
                firstLoading,
                errIndex,
                false
            )
        }
    }
}
