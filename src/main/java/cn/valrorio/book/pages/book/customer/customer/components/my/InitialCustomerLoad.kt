/*
 * Performs the first load of the customer list by clearing the silent flag, running a refresh
 * through runWithRetry, and then refreshing the header counts and firing an unread-count event.
 * Each step is suspended on in order, so the header stats and the event follow only after the list
 * refresh has returned.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger

private suspend fun initialCustomerLoad(
    condition: MutableState<MyCondition>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    dataList: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    pageState: MyPageState,
    logger: Logger,
    book: MutableState<MyBookInfo>,
    param: MutableState<MyParam>,
    tipMode: String,
    firstLoading: MutableState<Boolean>,
    errIndex: MutableIntState,
    orders: MutableIntState,
    alarmNum: MutableIntState,
) {
    // Cleared before runWithRetry reads the condition, so this first load always runs with silent
    // off.
    condition.value = condition.value.copy(silent = false)
    runWithRetry(
        condition,
        isLoading,
        pendingReload,
        needsReload,
        refreshing,
        dataList,
        loadingMore,
        listUiState,
        pageState,
        logger,
        book,
        param,
        tipMode,
        firstLoading,
        errIndex,
        MyLoadMode.Refresh,
    )
    // Runs after runWithRetry returns, so orders and alarmNum are refreshed only once the list
    // refresh is done.
    refreshHeaderStats(logger, book, param, orders, alarmNum)
    // The payload is empty, so listeners get the event name alone.
    EventUtil.fire("customer.customerUnreadCount", emptyMap<String, Any?>())
}
