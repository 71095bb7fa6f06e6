package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private typealias NavigateAction = (String, Map<String, Any?>) -> Unit
private typealias ExitPageAction = () -> Unit

private val dailyDetailsLogger = Logger("DailyDetailsPage")

private val noOpAction: () -> Unit = {}

private val ignoreAction: NavigateAction = { _, _ -> }

/**
 * Reads the transient Composable navigation guard.
 */
private fun readNavigating(navigating: MutableState<Boolean>) = navigating.value

/**
 * Updates the transient Composable navigation guard.
 */
private fun writeNavigating(navigating: MutableState<Boolean>, value: Boolean) {
    navigating.value = value
}

/**
 * Reads the snapshot key kept in the return state.
 */
private fun readSnapshotKey(snapshotKey: MutableState<Long>) = snapshotKey.value

/**
 * Updates the snapshot key kept in the return state.
 */
private fun writeSnapshotKey(snapshotKey: MutableState<Long>, value: Long) {
    snapshotKey.value = value
}

/**
 * Reads the Composable query parameter mirror.
 */
private fun readQueryParams(queryParams: MutableState<DailyFilterParams>) = queryParams.value

/**
 * Reads the Composable search text mirror.
 */
private fun readSearchText(searchText: MutableState<String>) = searchText.value

/**
 * Reads the Composable filter tag mirror.
 */
private fun readSelectedTags(selectedTags: MutableState<List<DetailsDailySelectedTag>>) = selectedTags.value

/**
 * Reads the Composable statistics data.
 */
private fun readStatistics(statistics: MutableState<DailyStatisticsData>) = statistics.value

/**
 * Reads the Composable visible bill list.
 */
private fun readBillList(billList: MutableState<List<DailyItemData>>) = billList.value

/**
 * Reads the Composable first-page loading flag.
 */
private fun readLoading(loading: MutableState<Boolean>) = loading.value

/**
 * Updates the Composable first-page loading flag.
 */
private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

/**
 * Reads the Composable pull-to-refresh loading flag.
 */
private fun readRefreshing(refreshing: MutableState<Boolean>) = refreshing.value

/**
 * Updates the Composable pull-to-refresh loading flag.
 */
private fun writeRefreshing(refreshing: MutableState<Boolean>, value: Boolean) {
    refreshing.value = value
}

/**
 * Reads the Composable load-more flag.
 */
private fun readLoadingMore(loadingMore: MutableState<Boolean>) = loadingMore.value

/**
 * Updates the Composable load-more flag.
 */
private fun writeLoadingMore(loadingMore: MutableState<Boolean>, value: Boolean) {
    loadingMore.value = value
}

/**
 * Reads the Composable no-more-data flag.
 */
private fun readLastPage(lastPage: MutableState<Boolean>) = lastPage.value

/**
 * Updates the Composable no-more-data flag.
 */
private fun writeLastPage(lastPage: MutableState<Boolean>, value: Boolean) {
    lastPage.value = value
}

/**
 * Reads the Composable current page number for list requests.
 */
private fun readPageNum(pageNum: MutableIntState) = pageNum.intValue

/**
 * Reads the Composable no-more-data-in-date flag.
 */
private fun readNoMoreInDate(noMoreInDate: MutableState<Boolean>) = noMoreInDate.value

/**
 * Updates the Composable no-more-data-in-date flag.
 */
private fun writeNoMoreInDate(noMoreInDate: MutableState<Boolean>, value: Boolean) {
    noMoreInDate.value = value
}

/**
 * Reads the Composable date-field mirror.
 */
private fun readDateField(dateField: MutableState<DateField>) = dateField.value

/**
 * Reads the Composable refresh token that is bumped whenever the filters sync.
 */
private fun readRefreshToken(refreshToken: MutableIntState) = refreshToken.intValue

/**
 * Checks whether the list has scrolled away from the top.
 */
private fun LazyListState.isScrolledAway(): Boolean {
    // Counts as scrolled away when past the first item, or at least 100 pixels into it.
    return firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset >= 100
}

/**
 * Checks whether the last visible item is close enough to the end to load more data.
 */
private fun LazyListState.hasMoreToLoad(bills: MutableState<List<DailyItemData>>): Boolean {
    // Returns false when nothing is laid out yet, so the check is skipped before the first layout
    // pass.
    val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return false
    // An empty list never asks for more. Otherwise it triggers once one of the last two items is
    // visible: with 30 items in total, index 28 or 29 qualifies.
    return readBillList(bills).isNotEmpty() && last.index >= layoutInfo.totalItemsCount - 2
}

/**
 * Saves the filters, the loaded list and the scroll position for returning to this page.
 */
private fun saveReturnState(
    key: String,
    params: DailyFilterParams,
    listState: LazyListState,
    snapshotKey: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    statistics: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>
) {
    // toList() stores a separate list, so the saved list is not the one held by the state.
    PageReturnStateStore.put(
        key,
        DailyDetailsReturnSnapshot(
            params = params.copyDetailsValue(),
            snapshotKey = readSnapshotKey(snapshotKey),
            queryParams = readQueryParams(queryParams).copyDetailsValue(),
            searchVal = readSearchText(searchText),
            selectedList = readSelectedTags(selectedTags).toList(),
            statistics = readStatistics(statistics),
            billList = readBillList(billList).toList(),
            lastPage = readLastPage(lastPage),
            pageNum = readPageNum(pageNum),
            noMoreInDate = readNoMoreInDate(noMoreInDate),
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
        ),
    )
}

/**
 * Stores the return state before navigating to a child page.
 */
private fun navigateChild(
    key: String,
    params: DailyFilterParams,
    listState: LazyListState,
    snapshotKey: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    statistics: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>,
    navigating: MutableState<Boolean>,
    navigateAction: State<NavigateAction>,
    route: String,
    args: Map<String, Any?>
) {
    // The state is saved before the guard is raised and navigation runs, so the stored scroll
    // position is the one on screen when the child opens.
    saveReturnState(
        key = key,
        params = params,
        listState = listState,
        snapshotKey = snapshotKey,
        queryParams = queryParams,
        searchText = searchText,
        selectedTags = selectedTags,
        statistics = statistics,
        billList = billList,
        lastPage = lastPage,
        pageNum = pageNum,
        noMoreInDate = noMoreInDate,
    )
    writeNavigating(navigating, true)
    readNavigateAction(navigateAction)(route, args)
}

/**
 * Drops the saved return state on a real exit, restores the service filter parameters and leaves the page.
 */
private fun exitPage(
    key: String,
    params: DailyFilterParams,
    onExit: ExitPageAction,
    navigating: MutableState<Boolean>
) {
    // The guard is cleared and the saved return state dropped, so a later visit starts fresh. The
    // service filters are restored before onExit runs.
    writeNavigating(navigating, false)
    PageReturnStateStore.remove(key)
    bookDailyBillService.restoreDetailsParams(params)
    onExit.invoke()
}

/**
 * Copies the service parameters into Composable state and bumps the refresh token.
 */
private fun syncParams(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState
) {
    // Reads back from the service after any update, so the Composable mirrors always follow the
    // service's values.
    val current = bookDailyBillService.dailyParams.copyDetailsValue()
    writeQueryParams(queryParams, current)
    writeSearchText(searchText, current.searchVal)
    writeSelectedTags(selectedTags, buildDetailsSelectedList(current))
    // Bumped on every sync, so anything keyed on the token reacts even when the filters did not
    // change.
    writeRefreshToken(refreshToken, readRefreshToken(refreshToken) + 1)
}

/**
 * Persists filter mutations in the service then synchronizes the page Composable state.
 */
private fun updateParams(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    changes: Map<String, Any?>
) {
    // The service is updated first and then copied back into the page state.
    bookDailyBillService.updateDailyParams(changes)
    syncParams(queryParams, searchText, selectedTags, refreshToken)
}

/**
 * Loads and replaces the first page of bills together with the statistics.
 */
private fun loadFirstPage(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statistics: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    mode: LoadMode = LoadMode.NORMAL
) {
    // Skips this load while another first-page load or a load-more is running. A refresh must
    // still clear its indicator here, because the finally block below never runs on this path.
    if (readLoading(loading) || readLoadingMore(loadingMore)) {
        if (mode == LoadMode.REFRESH) {
            writeRefreshing(refreshing, false)
        }
        return
    }
    // Set before launching so that a second call arriving before the coroutine starts hits the
    // guard above.
    writeLoading(loading, true)
    if (mode == LoadMode.REFRESH) {
        writeRefreshing(refreshing, true)
    }
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    scope.launch {
        try {
            // The page counter and the service pageIndex are both reset to 1 before the query, so
            // the request starts from the first page.
            writePageNum(pageNum, 1)
            updateParams(queryParams, searchText, selectedTags, refreshToken, mapOf("pageIndex" to 1))
            // The list and the statistics are fetched together on the IO dispatcher, and the
            // statistics are computed from the list just returned.
            val payload = withContext(Dispatchers.IO) {
                val list = bookDailyBillService.queryDailyBills()
                val stats = bookDailyBillService.loadStatisticsBills(list.list)
                list to stats
            }
            writeBillList(billList, payload.first.list.sortDailyDetailsBills())
            writeStatistics(statistics, payload.second)
            // A page is treated as final when the service says so or when it holds fewer than 20
            // rows. For example, 15 rows means no further request, while exactly 20 rows allows
            // one more.
            writeLastPage(lastPage, payload.first.lastPage || payload.first.list.size < 20)
            // After a successful load this mirrors lastPage. The catch block sets it false
            // instead.
            writeNoMoreInDate(noMoreInDate, readLastPage(lastPage))
        } catch (error: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] loadFirstPage error", error.message)
            writeBillList(billList, emptyList())
            writeStatistics(statistics, DailyStatisticsData())
            // Marks the list as final after a failure, with an emptied list and default
            // statistics.
            writeLastPage(lastPage, true)
            writeNoMoreInDate(noMoreInDate, false)
        } finally {
            // All three flags are cleared on both success and failure, including loadingMore.
            writeLoading(loading, false)
            writeRefreshing(refreshing, false)
            writeLoadingMore(loadingMore, false)
            // Hidden only in DIALOG mode, matching the showLoading call above.
            if (mode == LoadMode.DIALOG) {
                Uni.hideLoading()
            }
        }
    }
}
