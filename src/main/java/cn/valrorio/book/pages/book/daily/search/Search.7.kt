package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single logger is shared by every handler in this file.
 */
private val dailySearchLogger = Logger("DailySearchPage")

/**
 * 选择项目：加载日常账单列表后跳转到选择页，并监听选择结果。
 */
private fun onItemPick(
    scope: CoroutineScope,
    itemCallbackId: String,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    currentBookId: MutableState<Long>,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The keyboard is hidden before the async load so it does not cover the loading indicator or
    // the selector.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The list loads on the IO dispatcher. Registering the listener and navigating happen
            // back on the scope's own context.
            val billItems = withContext(Dispatchers.IO) {
                loadBillList(queryParams)
            }
            // An empty bill list opens no selector and shows the same toast as a load failure.
            if (billItems.isNotEmpty()) {
                // Removes any earlier listener and pending sticky result for this id before
                // subscribing, so repeated taps never stack handlers and an old selection is not
                // applied to this pick.
                EventUtil.off(itemCallbackId)
                EventUtil.consumeSticky(itemCallbackId)
                EventUtil.on(itemCallbackId) { obj ->
                    applyItemSelection(
                        queryParams, searchText, selectedList, refreshToken, scope,
                        loading, loadingMore, refreshing, pageNum, billList,
                        statisticsData, lastPage, noMoreInDate, obj,
                    )
                    // Unsubscribes after the first delivered result, so each registration applies
                    // exactly one selection.
                    EventUtil.off(itemCallbackId)
                }
                navigateChild(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    "pages/book/common/search_selector/search_selector",
                    mapOf(
                        "title" to "选择日常账单",
                        "list" to billItems,
                        "key" to mapOf("name" to "itemName", "value" to "itemName"),
                        "value" to queryParamsOf(queryParams).item.firstOrNull().orEmpty(),
                        "bookId" to currentBookIdOf(currentBookId),
                        "callbackId" to itemCallbackId,
                    ),
                )
            } else {
                Uni.showToast("暂无日常记账")
            }
        } catch (e: Exception) {
            dailySearchLogger.error("[DailySearchPage] onItemPick error", e.message)
            Uni.showToast("暂无日常记账")
        } finally {
            // Runs on the success, empty and failure paths, so the loading indicator never stays
            // up. On success navigation has already been requested by this point.
            Uni.hideLoading()
        }
    }
}

// ============================= updateStartDate/updateEndDate =============================

// checkDate 成立时，结束日期改为起始日期所在月的月末
private fun updateStartDate(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    start: String,
) {
    // A blank date is ignored, with no parameter change and no reload.
    if (start.isBlank()) return
    val endDate = queryParamsOf(queryParams).endDate
    // When checkDate(start, endDate) holds, the end date moves to the last day of the start date's
    // month. Otherwise the current end date is kept as it is.
    val finalEndDate = if (DateUtils.checkDate(start, endDate)) {
        DateUtils.getMonthSEDate(start).end
    } else {
        endDate
    }
    // pageIndex goes back to 1 so the reload starts from the first page of the new range.
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf("startDate" to start, "endDate" to finalEndDate, "pageIndex" to 1),
    )
    // The first page is reloaded only after updateParams has stored the new range, so the query
    // uses the updated dates.
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// checkDate 不成立时，起始日期改为结束日期所在月的月初
private fun updateEndDate(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    end: String,
) {
    // A blank date is ignored, with no parameter change and no reload.
    if (end.isBlank()) return
    val startDate = queryParamsOf(queryParams).startDate
    // The arguments are in the opposite order from updateStartDate. When checkDate(end, startDate)
    // fails, the start moves to the first day of the end date's month. Otherwise the current start
    // is kept.
    val finalStartDate = if (!DateUtils.checkDate(end, queryParamsOf(queryParams).startDate)) {
        DateUtils.getMonthSEDate(end).start
    } else {
        startDate
    }
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf("startDate" to finalStartDate, "endDate" to end, "pageIndex" to 1),
    )
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// ============================= 搜索关键字 =============================

/**
 * 关键字搜索。
 */
private fun onSearchSubmit(
    searchText: MutableState<String>,
    queryParams: MutableState<DailyFilterParams>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
) {
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf("searchVal" to searchTextOf(searchText).trim(), "pageIndex" to 1),
    )
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// ============================= removeSelected / clearSelected =============================

private fun removeSelected(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    label: String,
) {
    // Only these two labels map to filters. Any other label returns before reloading, leaving the
    // list untouched.
    when (label) {
        "收/付款人" -> updateParams(
            queryParams,
            searchText,
            selectedList,
            refreshToken,
            mapOf("person" to DailyPersonFilterRef(), "persons" to emptyList<DailyPersonFilterRef>(), "pageIndex" to 1),
        )
        "项目" -> updateParams(
            queryParams,
            searchText,
            selectedList,
            refreshToken,
            mapOf("item" to emptyList<String>(), "pageIndex" to 1),
        )
        else -> return
    }
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

/**
 * Clears the person and item filters only. The date range and search keyword stay in effect.
 */
private fun clearSelected(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
) {
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf(
            "person" to DailyPersonFilterRef(),
            "persons" to emptyList<DailyPersonFilterRef>(),
            "item" to emptyList<String>(),
            "pageIndex" to 1,
        ),
    )
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// ============================= 刷新 =============================

/**
 * 刷新：以 REFRESH 模式重新加载首屏。
 */
private fun onRefreshRequested(
    scope: CoroutineScope,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
) {
    // Unlike the filter changes, which reload in DIALOG mode, a pull-to-refresh reloads in REFRESH
    // mode with the current parameters unchanged.
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.REFRESH,
    )
}
