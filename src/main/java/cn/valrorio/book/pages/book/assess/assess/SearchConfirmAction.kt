/*
 * Applies the search box text as the keyword filter and restarts loading. SearchConfirmAction
 * holds the page state and hands it to onSearchConfirm when invoked. The steps run in a fixed
 * order: update params, save them in the background, reset paging and loading flags, clear the
 * list, then launch the refresh and the statistics reload.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wrapping the call in a () -> Unit class lets the search field take one confirm callback without
 * rebuilding a long lambda.
 */
private class SearchConfirmAction(
    private val scope: CoroutineScope,
    private val searchText: MutableState<String>,
    private val param: MutableState<StockFilterParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode?>,
    private val refreshing: MutableState<Boolean>,
    private val billList: MutableState<List<Bill>>,
    private val currentBookId: MutableState<Long>,
    private val memberRole: MutableState<String>,
    private val canManagePermission: MutableState<Boolean>,
    private val createAssess: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    private val condition: MutableState<StockCondition?>,
    private val noMore: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData?>
) : () -> Unit {
    override fun invoke() {
        onSearchConfirm(scope, searchText, param, smoothList, loading, loadingMore, pendingLoadMode, refreshing, billList, currentBookId, memberRole, canManagePermission, createAssess, pageNum, getcarPersonOptions, condition, noMore, statLoading, statistics)
    }
}

private fun onSearchConfirm(
    scope: CoroutineScope,
    searchText: MutableState<String>,
    param: MutableState<StockFilterParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pendingLoadMode: MutableState<LoadMode?>,
    refreshing: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String>,
    canManagePermission: MutableState<Boolean>,
    createAssess: MutableState<Boolean>,
    pageNum: MutableIntState,
    getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    condition: MutableState<StockCondition?>,
    noMore: MutableState<Boolean>,
    statLoading: MutableState<Boolean>,
    statistics: MutableState<StockStatisticsData?>
) {
    val params = param.value
    // Only the keyword changes and other filters are kept. An empty box clears the keyword rather
    // than skipping the search.
    val updated = params.copy(keyword = searchText.value)
    param.value = updated
    // Saving is done in a coroutine so the confirm returns at once. It uses the book id current
    // when the coroutine runs and skips ids of 0 or less.
    scope.launch {
        val bookId = currentBookId.value
        if (bookId > 0L) {
            StockFilterMemory.saveParams(bookId, updated)
        }
    }
    // Paging is reset with its loaded items kept. Clearing loadingMore and the pending mode stops
    // an older load-more from adding results from the previous keyword.
    smoothList.reset(keepLoadedItems = true)
    loading.value = true
    loadingMore.value = false
    pendingLoadMode.value = null
    refreshing.value = true
    // The list is cleared before the loads start, so nothing from the old keyword stays visible
    // while refreshing is true.
    billList.value = emptyList()
    // The list load runs in REFRESH mode with the new params snapshot. The statistics load on the
    // next line runs alongside it with the same params.
    scope.launch { loadList(scope, currentBookId, memberRole, canManagePermission, createAssess, pageNum, updated, getcarPersonOptions, billList, condition, smoothList, loading, refreshing, loadingMore, noMore, LoadMode.REFRESH) }
    scope.launch { loadStatistics(scope, currentBookId, memberRole, canManagePermission, statLoading, statistics, updated) }
}
