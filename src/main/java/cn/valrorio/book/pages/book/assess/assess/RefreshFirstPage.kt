/*
 * Reloads the first page of bills in LoadMode.REFRESH. Unlike observerLoadFirstPage it does not
 * call syncParam, so param is used exactly as it stands even if searchText has changed since the
 * last sync. Every state holder is handed to loadFirstPage unchanged.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

/**
 * The caller must have brought param up to date beforehand, because this function reads it without
 * syncing it against searchText first.
 */
suspend fun refreshFirstPage(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pendingLoadMode: MutableState<LoadMode?>,
    refreshing: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    currentBookId: MutableState<Long?>,
    memberRole: MutableState<String>,
    canManagePermission: MutableState<Boolean>,
    createAssess: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<StockFilterParams>,
    getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    condition: MutableState<StockCondition?>,
    noMore: MutableState<Boolean>,
    searchText: MutableState<String>,
    statLoading: MutableState<Boolean>,
    statistics: MutableState<StockStatisticsData>,
) {
    // The mode is always REFRESH here; showing a dialog or loading without a dialog is left to
    // observerLoadFirstPage.
    loadFirstPage(
        smoothList = smoothList,
        loading = loading,
        loadingMore = loadingMore,
        pendingLoadMode = pendingLoadMode,
        refreshing = refreshing,
        billList = billList,
        currentBookId = currentBookId,
        memberRole = memberRole,
        canManagePermission = canManagePermission,
        createAssess = createAssess,
        pageNum = pageNum,
        param = param,
        getcarPersonOptions = getcarPersonOptions,
        condition = condition,
        noMore = noMore,
        searchText = searchText,
        statLoading = statLoading,
        statistics = statistics,
        mode = LoadMode.REFRESH,
    )
}
