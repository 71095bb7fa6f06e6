/*
 * Reloads the failed-booking list after a search by gathering the region's list, paging,
 * loading-flag, condition, parameter, error-index and logger state and passing it to the
 * multi-argument reload overload.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import kotlinx.coroutines.CoroutineScope

// 失败预约：重新加载
internal suspend fun FailPagedContentRegion.reloadAfterSearch(scope: CoroutineScope) {
    // Each region property is read once into a local, and that value is what the overload
    // receives.
    val listState = listState
    val pageState = pageState
    val dataListDelegate = dataListDelegate
    val conditionDelegate = conditionDelegate
    val isLoadingDelegate = isLoadingDelegate
    val pendingReloadDelegate = pendingReloadDelegate
    val refreshingDelegate = refreshingDelegate
    val loadingMoreDelegate = loadingMoreDelegate
    val listUiState = listUiState
    val logger = logger
    val bookDelegate = bookDelegate
    val paramDelegate = paramDelegate
    val errIndexDelegate = errIndexDelegate
    val firstLoadingDelegate = firstLoadingDelegate
    // These arguments are positional, so this order must match that overload's parameter order
    // exactly.
    reload(
        listState,
        pageState,
        dataListDelegate,
        conditionDelegate,
        isLoadingDelegate,
        pendingReloadDelegate,
        refreshingDelegate,
        loadingMoreDelegate,
        listUiState,
        logger,
        bookDelegate,
        paramDelegate,
        errIndexDelegate,
        firstLoadingDelegate
    )
}
