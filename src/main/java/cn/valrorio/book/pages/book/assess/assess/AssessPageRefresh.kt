/*
 * Refreshes the assess page by loading its first page again in LoadMode.NORMAL. Every piece of
 * shared page state is passed unchanged to assessLoadFirstPage, so the refresh reads and writes
 * the same holders the page already uses.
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
 * This function only forwards the state holders. Which of them change, and how, is decided inside
 * assessLoadFirstPage. The call suspends until that load returns.
 */
suspend fun refreshAssessPage(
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
    // The mode is fixed to NORMAL, so this path never asks for DIALOG. A caller that wants the
    // dialog mode uses reloadAssessPage with showLoading set to true. With showLoading false,
    // reloadAssessPage does the same as this function.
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
        mode = LoadMode.NORMAL
    )
}
