/*
 * Runs a deferred reload of the customer list. When a load is not already in progress and a reload
 * is pending, it consumes the pending marker and hands every state holder to
 * book.successRunWithRetry in Reload mode with showCondition false. Unlike the reload entry
 * points, it takes no list state and no show flag.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

/** 当前未在加载且有待补的刷新时，清除标记并以重载模式带重试地加载列表。 */
internal suspend fun successPendingReload(
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    book: MutableState<SuccessBookInfo>,
    pendingInitializationReload: MutableState<Boolean>,
    condition: MutableState<SuccessCondition>,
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
    errIndex: MutableIntState
) {
    // Returns early when successLambda46 on isLoading reports true, leaving pendingReload
    // untouched so the request remains recorded for a later call.
    if (isLoading.successLambda46()) return
    // Only a true result from successLambda58 starts a run; otherwise the call does nothing.
    if (pendingReload.successLambda58()) {
        // The marker is given false before the retried load starts, so the request is already
        // consumed while that load runs; the same pendingReload holder is also passed into it.
        pendingReload.successLambda59(false)
        book.successRunWithRetry(
            pendingInitializationReload = pendingInitializationReload,
            isLoading = isLoading,
            pendingReload = pendingReload,
            condition = condition,
            refreshing = refreshing,
            dataList = dataList,
            loadingMore = loadingMore,
            listUiState = listUiState,
            logger = logger,
            pageState = pageState,
            showStatistics = showStatistics,
            bindMode = bindMode,
            param = param,
            smoothList = smoothList,
            tipMode = tipMode,
            firstLoading = firstLoading,
            soldData = soldData,
            errIndex = errIndex,
            modeResolved = SuccessLoadMode.Reload,
            showCondition = false,
        )
    }
}
