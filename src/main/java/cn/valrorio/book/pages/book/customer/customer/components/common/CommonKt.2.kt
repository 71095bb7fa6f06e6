package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// 复位所有加载状态并关闭加载框
private fun finishLoading(
    loading: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>
) {
    setLoading(loading, false)
    setError(hasError, false)
    setRefreshing(refreshing, false)
    setLoadingMore(loadingMore, false)
    Uni.hideLoading()
}

suspend fun runLoad(
    mutex: Mutex,
    loading: MutableState<Boolean>,
    condition: MutableState<CommonCondition>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    items: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    errorCount: MutableIntState,
    uiState: CustomerListUiState,
    pageState: CommonPageState,
    logger: Logger,
    pageIndex: MutableIntState,
    hasError: MutableState<Boolean>,
    mode: LoadMode,
    scrollToTop: Boolean,
    showProgress: Boolean
) {
    if (isLoading(loading)) return
    // 加载更多且已是最后一页：不再请求
    if (mode == LoadMode.Load && getCondition(condition).isLastPage()) return

    mutex.withLock {
        // Check again under the lock: another caller may have started a load or reached the last
        // page while this one waited, and without this a second request would run at the same
        // time.
        if (isLoading(loading)) return
        if (mode == LoadMode.Load && getCondition(condition).isLastPage()) return
        setLoading(loading, true)
        setRefreshing(refreshing, mode == LoadMode.Refresh)
        // The load-more indicator shows only when items already exist; a first page loaded in Load
        // mode shows no footer spinner.
        setLoadingMore(loadingMore, mode == LoadMode.Load && getItems(items).isNotEmpty())
        if ((mode == LoadMode.Reload || mode == LoadMode.New) && scrollToTop && getItems(items).isNotEmpty()) {
            // 仅在没有失败计数时滚动到顶部
            if (getErrorCount(errorCount) == 0) {
                listState.animateScrollToItem(0)
            }
            if (showProgress) {
                Uni.showLoading("加载中...")
            }
        }
        try {
            val maxCount = maxErrCount()
            var result = false
            // 请求失败时重试，最多请求 maxCount + 1 次
            for (count in 0..maxCount) {
                result = requestByMode(uiState, pageState, logger, pageIndex, items, condition, mode)
                if (result) break
                // The count is recorded after each failure, so a later call sees a non-zero count
                // until it is cleared.
                setErrorCount(errorCount, count + 1)
                if (count < maxErrCount()) {
                    delay(500L)
                }
            }
            // The count is cleared whether the loop ended on success or after all retries failed.
            setErrorCount(errorCount, 0)
            if (!result) {
                Uni.showFailToast("网络异常，请稍后再试")
            }
        } finally {
            // This runs on success, failure or cancellation, so the loading flag never stays set
            // and block later loads.
            finishLoading(loading, hasError, refreshing, loadingMore)
        }
    }
}
