package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

// openDatePicker 中启动的重新加载
internal suspend fun openDatePickerReload(
    isLoading: MutableState<Boolean>,
    subjects: MutableState<List<PropertyDetailRow>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>,
    isLoadingMore: MutableState<Boolean>
) {
    // Reuses the shared reload with onRefresh set to false, as the date picker's own reload does:
    // no scroll to the top and no loading overlay. isLoading is passed as its state, so the
    // in-flight flag checked by the load-more collector is shared with it.
    reload(
        isLoading = isLoading,
        subjects = subjects,
        listState = listState,
        userId = userId,
        logger = logger,
        bsId = bsId,
        queryParam = queryParam,
        pageInfo = pageInfo,
        navTitle = navTitle,
        routeData = routeData,
        dates = dates,
        isLoadingMore = isLoadingMore,
        onRefresh = false
    )
}
