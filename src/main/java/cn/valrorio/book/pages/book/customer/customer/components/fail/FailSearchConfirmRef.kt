/*
 * Handles a confirmed search on the failed-booking list. It forwards the region's coroutine scope,
 * keyword, parameters, list and paging state, loading flags, logger and error index to the
 * multi-argument onSearchConfirm overload.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

private fun FailPagedContentRegion.onSearchConfirm() {
    val scope = scope
    val keywordDelegate = keywordDelegate
    val paramDelegate = paramDelegate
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
    val errIndexDelegate = errIndexDelegate
    val firstLoadingDelegate = firstLoadingDelegate
    // All sixteen arguments are positional, so their order must match that overload's parameter
    // order exactly.
    onSearchConfirm(
        scope,
        keywordDelegate,
        paramDelegate,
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
        errIndexDelegate,
        firstLoadingDelegate
    )
}
