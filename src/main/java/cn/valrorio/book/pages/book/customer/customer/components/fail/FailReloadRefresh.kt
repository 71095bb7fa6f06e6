/*
 * Refreshes the failed-booking list in two steps: it first switches off the nearby-store flag in
 * the current condition, then starts runWithRetry in refresh mode with all of the region's state.
 * Doing it in this order means the condition delegate handed to runWithRetry already holds
 * showNearbyStore false.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import kotlinx.coroutines.CoroutineScope

// 失败预约：刷新
internal suspend fun FailPagedContentRegion.reload(scope: CoroutineScope) {
    val logger = logger
    val listUiState = listUiState
    val pageState = pageState
    val isLoadingDelegate = isLoadingDelegate
    val loadingMoreDelegate = loadingMoreDelegate
    val refreshingDelegate = refreshingDelegate
    val pendingReloadDelegate = pendingReloadDelegate
    val conditionDelegate = conditionDelegate
    val bookDelegate = bookDelegate
    val paramDelegate = paramDelegate
    val firstLoadingDelegate = firstLoadingDelegate
    val dataListDelegate = dataListDelegate
    // copy builds a new condition with only showNearbyStore changed and every other field kept,
    // and assigning it replaces the previous value.
    conditionDelegate.value = conditionDelegate.value.copy(showNearbyStore = false)
    // The mode argument marks this run of runWithRetry as a refresh.
    runWithRetry(
        conditionDelegate = conditionDelegate,
        isLoadingDelegate = isLoadingDelegate,
        pendingReloadDelegate = pendingReloadDelegate,
        refreshingDelegate = refreshingDelegate,
        dataListDelegate = dataListDelegate,
        loadingMoreDelegate = loadingMoreDelegate,
        listUiState = listUiState,
        pageState = pageState,
        logger = logger,
        bookDelegate = bookDelegate,
        paramDelegate = paramDelegate,
        errIndexDelegate = errIndexDelegate,
        firstLoadingDelegate = firstLoadingDelegate,
        mode = FailLoadMode.Refresh,
    )
}
