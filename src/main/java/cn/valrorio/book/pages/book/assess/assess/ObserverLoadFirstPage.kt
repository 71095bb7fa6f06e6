/*
 * Loads the first page of bills after first bringing the filter parameters in line with the search
 * text. The caller only decides whether a loading dialog is shown, and every state holder goes on
 * to loadFirstPage unchanged.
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
 * showLoading only picks the load mode: true gives LoadMode.DIALOG and false gives
 * LoadMode.NORMAL. All other arguments pass through unchanged.
 */
suspend fun observerLoadFirstPage(
    showLoading: Boolean,
    param: MutableState<StockFilterParams>,
    searchText: MutableState<String>,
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
    getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    condition: MutableState<StockCondition?>,
    noMore: MutableState<Boolean>,
    statLoading: MutableState<Boolean>,
    statistics: MutableState<StockStatisticsData>,
) {
    // syncParam finishes before the load starts, so loadFirstPage sees any change it makes to
    // param. Reversing the two calls would make the load use the parameters from before the sync.
    syncParam(param, searchText)
    // This suspends until loadFirstPage returns, so the caller's coroutine resumes only after the
    // first page load is complete.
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
        mode = if (showLoading) LoadMode.DIALOG else LoadMode.NORMAL,
    )
}
