/*
 * Reloads the assess page's first page, letting the caller choose the load mode. It passes the
 * same shared state holders to assessLoadFirstPage as refreshAssessPage does. The only difference
 * is that the showLoading flag is turned into a LoadMode.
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
 * The showLoading flag is read once, before the load starts. All other parameters are mutable
 * holders that are forwarded as they are, so assessLoadFirstPage works on the caller's live state.
 */
suspend fun reloadAssessPage(
    showLoading: Boolean,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pendingLoadMode: MutableState<LoadMode>,
    refreshing: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String>,
    canManagePermission: MutableState<Boolean>,
    createAssess: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<StockFilterParams>,
    getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    condition: MutableState<StockCondition>,
    noMore: MutableState<Boolean>,
    searchText: MutableState<String>,
    statLoading: MutableState<Boolean>,
    statistics: MutableState<StockStatisticsData>
) {
    // For example, showLoading true gives LoadMode.DIALOG, and false gives LoadMode.NORMAL, which
    // matches what refreshAssessPage always passes.
    val mode = if (showLoading) LoadMode.DIALOG else LoadMode.NORMAL
    // The call is the same as in refreshAssessPage except for the computed mode argument.
    assessLoadFirstPage(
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
        mode = mode
    )
}
