package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Search, sort, load-more and refresh actions, which update the page state and then reload data.

private fun search(
    isLoading: MutableState<Boolean>,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    dates: MutableState<List<String>>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    listState: LazyListState
) {
    // The keyboard is dismissed before reloading so it does not cover the refreshed list.
    Uni.hideKeyboard()
    // This captures the page state before the launched reload runs, so the saved copy holds the
    // values from before the reload.
    savePageState(bsId, queryParam, navTitle, routeData, pageInfo, subjects, dates)
    // The reload runs in the given scope, so it is cancelled along with that scope. This function
    // returns before any data arrives.
    scope.launch {
        reload(
            isLoading = isLoading,
            subjects = subjects,
            bsId = bsId,
            queryParam = queryParam,
            pageInfo = pageInfo,
            navTitle = navTitle,
            routeData = routeData,
            dates = dates,
            isLoadingMore = isLoadingMore,
            onRefresh = true,
            userId = userId,
            logger = logger,
            listState = listState,
        )
    }
}

private fun sort(
    queryParam: MutableState<PropertyDetailParam>,
    bsId: MutableLongState,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    dates: MutableState<List<String>>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    listState: LazyListState
) {
    Uni.hideKeyboard()
    // Each call flips desc from its current value, so repeated taps alternate the order. The flip
    // must come before savePageState so the saved state carries the new order.
    setQueryParam(queryParam, getQueryParam(queryParam).copy(desc = !getQueryParam(queryParam).desc))
    savePageState(bsId, queryParam, navTitle, routeData, pageInfo, subjects, dates)
    scope.launch {
        reload(
            isLoading = isLoading,
            subjects = subjects,
            bsId = bsId,
            queryParam = queryParam,
            pageInfo = pageInfo,
            navTitle = navTitle,
            routeData = routeData,
            dates = dates,
            isLoadingMore = isLoadingMore,
            onRefresh = true,
            userId = userId,
            logger = logger,
            listState = listState,
        )
    }
}

internal fun loadMore(
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    subjects: MutableState<List<PropertyDetailRow>>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>
) {
    // Unlike the other actions, this one keeps the current page, does not save page state or hide
    // the keyboard, and passes onRefresh = false.
    scope.launch {
        loadData(
            isLoading = isLoading,
            pageInfo = pageInfo,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            userId = userId,
            logger = logger,
            bsId = bsId,
            queryParam = queryParam,
            subjects = subjects,
            navTitle = navTitle,
            routeData = routeData,
            dates = dates,
            onRefresh = false
        )
    }
}

private fun refresh(
    pageInfo: MutableState<PropertyDetailPageInfo>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    subjects: MutableState<List<PropertyDetailRow>>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>
) {
    Uni.hideKeyboard()
    // The page is reset synchronously, before the coroutine is launched, so loadData always starts
    // from page 1 even if the coroutine runs later.
    setPageInfo(pageInfo, getPageInfo(pageInfo).copy(
        page = 1// 重置页码为首页
    ))
    scope.launch {
        // Of these four actions, only this one passes isForceRefresh = true.
        loadData(
            isLoading = isLoading,
            pageInfo = pageInfo,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            userId = userId,
            logger = logger,
            bsId = bsId,
            queryParam = queryParam,
            subjects = subjects,
            navTitle = navTitle,
            routeData = routeData,
            dates = dates,
            onRefresh = true,
            isForceRefresh = true
        )
    }
}
