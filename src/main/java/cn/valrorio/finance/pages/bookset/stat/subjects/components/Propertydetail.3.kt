package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

// Loads the next page (or refreshes), updating the loading and refreshing flags around the request.
private suspend fun statSubjectsPropertydetailComponentLoadData(
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    subjectId: Long,
    logger: Logger,
    requestSeq: MutableLongState,
    param: MutableState<PropertyDetailParam>,
    rows: MutableState<List<PropertyDetailRow>>,
    errorMessage: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    tabs: MutableState<List<String>>,
    refresh: Boolean,
    resetRefreshing: Boolean = false,
) {
    // The shared isLoading flag drops any call made while a request is running, so pages never
    // load twice at once.
    if (isLoading.value) return
    // A refresh still runs after the last page has been reached; only loading more pages stops
    // there.
    if (pageInfo.value.lastPage && !refresh) return

    isLoading.value = true
    if (refresh) {
        // The refresh indicator is shown only when the caller passes resetRefreshing.
        refreshing.value = resetRefreshing
    } else {
        loadingMore.value = true
    }
    statSubjectsPropertydetailComponentGetList(
        subjectId,
        logger,
        requestSeq,
        param,
        rows,
        pageInfo,
        errorMessage,
        routeData,
        tabs,
        if (refresh) "refresh" else "load"
    )
    // The flags are cleared only after the request returns.
    isLoading.value = false
    refreshing.value = false
    loadingMore.value = false
}

// Reloads the list; when refreshing a non-empty list it first scrolls back to the top
// (ignoring scroll failures) and shows the loading indicator.
private suspend fun statSubjectsPropertydetailComponentReload(
    isLoading: MutableState<Boolean>,
    rows: MutableState<List<PropertyDetailRow>>,
    listState: LazyListState,
    subjectId: Long,
    logger: Logger,
    requestSeq: MutableLongState,
    param: MutableState<PropertyDetailParam>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    errorMessage: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    tabs: MutableState<List<String>>,
    loadingMore: MutableState<Boolean>,
    refresh: Boolean,
) {
    if (isLoading.value) return
    isLoading.value = true
    // An empty list skips both the scroll and the loading overlay.
    if (rows.value.isNotEmpty() && refresh) {
        // A failed scroll is ignored so the reload still runs.
        runCatching { listState.animateScrollToItem(0) }
        Uni.showLoading()
    }
    statSubjectsPropertydetailComponentGetList(
        subjectId, logger, requestSeq, param, rows, pageInfo, errorMessage,
        routeData, tabs, "reload"
    )
    isLoading.value = false
    loadingMore.value = false
    if (refresh) Uni.hideLoading()
}
