package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.delay

suspend fun runWithRetry(
    bookInfo: MutableState<SuccessBookInfo>,
    noBookFlag: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    emptyFlag: MutableState<Boolean>,
    condition: MutableState<SuccessCondition>,
    refreshing: MutableState<Boolean>,
    customers: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    uiState: CustomerListUiState,
    logger: Logger,
    pageState: SuccessPageState,
    flagA: Boolean,
    flagB: Boolean,
    param: MutableState<SuccessParam>,
    dataSource: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    flagC: Boolean,
    failure: MutableState<Boolean>,
    statistics: MutableState<CustomerSuccessStatisticsData>,
    retryCount: MutableIntState,
    mode: SuccessLoadMode,
    showLoadingDialog: Boolean = false,
) {
    if (readBookInfo(bookInfo).bookId <= 0L || userService.user.userId <= 0) {
        setNoBookFlag(noBookFlag, true)
        return
    }
    // While a request is running, a refresh is dropped with the empty flag set, but a load-more is
    // dropped silently.
    if (readBusy(busy)) {
        if (mode != SuccessLoadMode.Load) {
            setEmptyFlag(emptyFlag, true)
        }
        return
    }
    // Load-more stops at the last page before busy is set.
    if (mode == SuccessLoadMode.Load && readCondition(condition).isLastPage) {
        return
    }
    setBusy(busy, true)
    setRefreshing(refreshing, mode == SuccessLoadMode.Refresh)
    // The load-more indicator shows only when a list is already on screen.
    setLoadingMore(loadingMore, mode == SuccessLoadMode.Load && readCustomers(customers).isNotEmpty())
    if (showLoadingDialog && readCustomers(customers).isNotEmpty()) {
        Uni.showLoading("加载中...")
    }
    try {
        var success = false
        // One initial attempt plus up to maxErrCount() retries, pausing between failed attempts.
        repeat(maxErrCount() + 1) { index ->
            if (!success) {
                success = requestCustomers(
                    uiState,
                    logger,
                    pageState,
                    flagA,
                    bookInfo,
                    flagB,
                    param,
                    dataSource,
                    flagC,
                    customers,
                    condition,
                    failure,
                    statistics,
                    mode
                )
                if (!success) {
                    // Counts failed attempts; with maxErrCount() = 2 it reaches 1, 2, 3, and only
                    // the first two failures wait 500 ms.
                    setRetryCount(retryCount, index + 1)
                    if (index < maxErrCount()) {
                        delay(500)
                    }
                }
            }
        }
        // Reset after either success or exhausted retries.
        setRetryCount(retryCount, 0)
        if (!success) {
            Uni.showFailToast("网络异常，请稍后再试")
        }
    } finally {
        // Runs on every exit from the try, including an exception or a coroutine cancellation
        // thrown by delay or requestCustomers, so the busy and progress states are always handed
        // to finishLoading.
        finishLoading(busy, failure, refreshing, loadingMore)
    }
}
