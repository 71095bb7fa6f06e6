package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SCROLL_FLAG_THRESHOLD = 100
private const val PAGE_SIZE = 20
private const val NEAR_END_OFFSET = 2

private val dailyBillsLogger = Logger("DailyBillsPage")

fun emptyAction() = Unit

fun ignoreResult(value: String, tree: Map<String, Any?>) = Unit

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFirstText(state: MutableState<String>): String = state.value

private fun readSecondText(state: MutableState<String>): String = state.value

private fun readBillList(state: MutableState<List<DailyItemData>>): List<DailyItemData> = state.value

private fun readStatistics(state: MutableState<DailyStatisticsData>): DailyStatisticsData = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun writeRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoadingMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLastPage(state: MutableState<Boolean>): Boolean = state.value

private fun writeLastPage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPageNum(state: MutableIntState): Int = state.intValue

private fun readPlainText(state: MutableState<String>): String = state.value

private fun readLong(state: MutableLongState): Long = state.longValue

private fun readRefreshToken(state: MutableIntState): Int = state.intValue

private fun readDatePickerConfig(state: MutableState<DatePickerBothConfig>): DatePickerBothConfig = state.value

internal fun isScrolledPastThreshold(listState: LazyListState): Boolean {
    // True once any row past the first is on top, or the first row is scrolled at least 100 px.
    // For example, index 0 with offset 120 gives true.
    return listState.firstVisibleItemIndex > 0 ||
            listState.firstVisibleItemScrollOffset >= SCROLL_FLAG_THRESHOLD
}

// True when the last visible row is within the final two items of a non-empty list.
internal fun isNearListEnd(
    listState: LazyListState,
    billList: MutableState<List<DailyItemData>>
): Boolean {
    val layoutInfo = listState.layoutInfo
    // When no rows are laid out, the list does not count as near its end.
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
    val totalCount = layoutInfo.totalItemsCount
    // For example, with 20 items, a last visible index of 18 or 19 counts as near the end.
    return readBillList(billList).isNotEmpty() &&
            lastVisibleIndex >= (totalCount - NEAR_END_OFFSET)
}

private fun syncFilterUi(filterRefreshToken: MutableIntState) {
    // Only the change matters, not the token's value. Incrementing it gives observers a new value
    // to react to.
    writeRefreshToken(filterRefreshToken, readRefreshToken(filterRefreshToken) + 1)
}

internal fun currentParams(): DailyFilterParams {
    return bookDailyBillService.getDailyParams()
}

internal fun saveReturnState(
    billId: Long,
    tableName: String,
    filterParams: DailyFilterParams,
    listState: LazyListState,
    typeFilter: MutableState<String>,
    directionFilter: MutableState<String>,
    billList: MutableState<List<DailyItemData>>,
    statistics: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
) {
    // Both the page's filter params and the service's current params are stored, together with the
    // list, paging state and scroll position.
    DailyBillsReturnStateStore.save(
        billId = billId,
        tableName = tableName,
        snapshot = DailyBillsReturnSnapshot(
            filterParams = filterParams.copyValue(),
            serviceParams = currentParams().copyValue(),
            typeFilterValue = readFirstText(typeFilter),
            directionFilterValue = readSecondText(directionFilter),
            billList = readBillList(billList).toList(),
            statistics = readStatistics(statistics),
            lastPage = readLastPage(lastPage),
            pageNum = readPageNum(pageNum),
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
        )
    )
}

private fun loadFirstPage(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statistics: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    filterRefreshToken: MutableIntState,
    mode: LoadMode = LoadMode.NORMAL
) {
    // A call while a load is in flight is dropped, but a refresh still clears its refreshing flag
    // so the pull-to-refresh indicator does not stay on.
    if (readLoading(loading) || readLoadingMore(loadingMore)) {
        if (mode == LoadMode.REFRESH) writeRefreshing(refreshing, false)
        return
    }
    // Set before launching, not inside the coroutine, so a second call made before the coroutine
    // starts is rejected by the guard above.
    writeLoading(loading, true)
    if (mode == LoadMode.REFRESH) writeRefreshing(refreshing, true)
    if (mode == LoadMode.DIALOG) Uni.showLoading()
    scope.launch {
        try {
            writePageNum(pageNum, 1)
            // The service's pageIndex is reset together with pageNum before the fetch, so the two
            // page counters agree.
            bookDailyBillService.updateDailyParams(mapOf("pageIndex" to 1))
            val (listData, statisticsData) = withContext(Dispatchers.IO) { fetchFirstPage() }
            writeBillList(billList, listData.list.sortByCreateTimeDesc())
            writeStatistics(statistics, statisticsData)
            writeLastPage(
                lastPage,
                listData.lastPage || listData.list.size < PAGE_SIZE
            )
            syncFilterUi(filterRefreshToken)
        } catch (exception: Exception) {
            dailyBillsLogger.error("[DailyBillsPage] loadFirstPage error", exception.message)
            // On failure the list and statistics are reset and lastPage is set, so loadMore will
            // not ask for more pages after a failed first load.
            writeBillList(billList, emptyList())
            writeStatistics(statistics, DailyStatisticsData())
            writeLastPage(lastPage, true)
        } finally {
            // Every outcome clears all three flags. The loading dialog is hidden only in DIALOG
            // mode, matching the mode that showed it.
            writeLoading(loading, false)
            writeRefreshing(refreshing, false)
            writeLoadingMore(loadingMore, false)
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
        }
    }
}

internal fun loadMore(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>
) {
    // Only one request runs at a time. Nothing is fetched during a first-page load, a refresh,
    // another loadMore, or after the last page.
    if (readLoading(loading) || readRefreshing(refreshing) ||
        readLoadingMore(loadingMore) || readLastPage(lastPage)
    ) {
        return
    }
    // Set synchronously for the same reason as loading in loadFirstPage.
    writeLoadingMore(loadingMore, true)
    scope.launch {
        try {
            val nextPageNum = readPageNum(pageNum) + 1
            val listData = withContext(Dispatchers.IO) { fetchNextPage(nextPageNum) }
            val mergedList = mergeBills(
                current = readBillList(billList),
                next = listData.list
            )
            writeBillList(billList, mergedList.sortByCreateTimeDesc())
            // pageNum only advances after the new page has been merged into the list.
            writePageNum(pageNum, nextPageNum)
            writeLastPage(lastPage, listData.lastPage || listData.list.size < PAGE_SIZE)
        } catch (exception: Exception) {
            dailyBillsLogger.error("[DailyBillsPage] loadMore error", exception.message)
            writePageNum(pageNum, (readPageNum(pageNum) - 1).coerceAtLeast(1))
        } finally {
            writeLoadingMore(loadingMore, false)
        }
    }
}
