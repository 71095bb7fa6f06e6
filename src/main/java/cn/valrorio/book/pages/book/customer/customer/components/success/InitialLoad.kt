/*
 * Runs the first load of the customer list. It marks the condition as no longer initial, then
 * performs a refresh-mode load through runWithRetry using the shared page, list and statistics
 * state. After that it refreshes the alarm count. The suspend calls run in sequence, so the alarm
 * count is fetched only after the list load returns.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

internal suspend fun initialLoad(
    condition: MutableState<SuccessCondition>,
    book: MutableState<SuccessBookInfo>,
    pendingInitializationReload: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    dataList: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    logger: Logger,
    pageState: SuccessPageState,
    showStatistics: Boolean,
    bindMode: Boolean,
    param: MutableState<SuccessParam>,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoading: MutableState<Boolean>,
    soldData: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState,
    alarmNum: MutableIntState
) {
    // Cleared before loading, so the condition that the load sees already has initial set to
    // false.
    condition.value = condition.value.copy(initial = false)
    // Arguments are positional and must follow runWithRetry's parameter order, with Refresh as the
    // load mode at the end.
    runWithRetry(
        book, pendingInitializationReload, isLoading, pendingReload, condition, refreshing, dataList, loadingMore, listUiState,
        logger, pageState, showStatistics, bindMode, param, smoothList, tipMode, firstLoading, soldData, errIndex, SuccessLoadMode.Refresh
    )
    refreshAlarmNum(
        logger = logger,
        book = book,
        alarmNum = alarmNum,
        bindMode = bindMode
    )
}
