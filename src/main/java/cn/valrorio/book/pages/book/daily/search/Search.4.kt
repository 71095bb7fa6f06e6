package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val dailySearchLogger = Logger("DailySearchPage")

internal fun loadMore(scope: CoroutineScope, firstPageLoading: MutableState<Boolean>, refreshing: MutableState<Boolean>, loadingMore: MutableState<Boolean>, lastPage: MutableState<Boolean>, pageNum: MutableIntState, billList: MutableState<List<DailyItemData>>, noMoreInDate: MutableState<Boolean>) {
    // Ignores the call while the first page is loading, a refresh is running, another load-more is
    // in flight, or the last page has been reached.
    if (readFirstLoading(firstPageLoading) || readRefreshing(refreshing) || readLoadingMore(loadingMore) || readLastPage(lastPage)) return
    // Set before launching so that a second call made before the coroutine starts is rejected by
    // the guard above.
    writeLoadingMore(loadingMore, true)
    scope.launch {
        try {
            val nextPage = readPageNum(pageNum) + 1
            val result = withContext(Dispatchers.IO) { loadMoreResult(nextPage) }
            // Merged results are re-sorted so the combined list stays in order across pages.
            writeBillList(billList, mergeSearchBills(readBillList(billList), result.list).sortDailySearchBills())
            // pageNum advances only after the page has loaded and merged.
            writePageNum(pageNum, nextPage)
            // A short page also ends paging: 13 rows returned, fewer than 20, means no further
            // page is requested.
            writeLastPage(lastPage, result.lastPage || result.list.size < 20)
            writeNoMoreInDate(noMoreInDate, readLastPage(lastPage))
        } catch (e: Exception) {
            dailySearchLogger.error("[DailySearchPage] loadMore error", e.message)
            writePageNum(pageNum, (readPageNum(pageNum) - 1).coerceAtLeast(1))
        } finally {
            // Cleared on both success and failure so later calls are not blocked.
            writeLoadingMore(loadingMore, false)
        }
    }
}

private fun applyRouteParams(route: Map<String, Any?>, bookId: MutableState<Long>, filter: MutableState<DailyFilterParams>, searchText: MutableState<String>, tags: MutableState<List<SearchDailySelectedTag>>, pageIndex: MutableIntState, scope: CoroutineScope, firstLoading: MutableState<Boolean>, refreshing: MutableState<Boolean>, lastPage: MutableState<Boolean>, pageNum: MutableIntState, billList: MutableState<List<DailyItemData>>, statistics: MutableState<DailyStatisticsData>, noMoreInDate: MutableState<Boolean>, initialized: MutableState<Boolean>) {
    val id = bookService.getBookId()
    // bookId is stored even when it is not positive; the early return then skips the parameter
    // reset and the load.
    writeBookId(bookId, id)
    if (id <= 0) {
        Uni.showToast("账本信息异常")
        return
    }
    val nowYmd = DateUtils.formatDate(Date())
    val dateRange = DateUtils.getMonthSEDate(nowYmd)
    // Order matters: defaults first, then these fixed values, then the route parameters on top.
    bookDailyBillService.resetDailyParams()
    bookDailyBillService.updateDailyParams(
        mapOf(
            "checkDate" to false,
            "pageIndex" to 1,
            "dateType" to "收支日期",
            "saleType" to "全部",
            "person" to DailyPersonFilterRef(),
            "persons" to emptyList<DailyPersonFilterRef>(),
            "item" to emptyList<Any>(),
            "appr" to emptyList<String>(),
            "payType" to emptyList<String>(),
            "links" to emptyList<Map<String, Any>>(),
            "searchVal" to "",
            "startDate" to "1945-10-01",
            "endDate" to dateRange.end,
        ),
    )
    // Uses the route's "param" entry when it is a map, otherwise the whole route.
    applySearchRouteParams(route["param"].asMap() ?: route)
    syncParams(filter, searchText, tags, pageIndex)
    loadFirstPage(scope, firstLoading, refreshing, lastPage, pageNum, filter, searchText, tags, pageIndex, billList, statistics, noMoreInDate, initialized)
}

private fun openDailyCreatePage(pagePath: String, currentParams: DailyFilterParams, listState: LazyListState, bookId: MutableState<Long>, filter: MutableState<DailyFilterParams>, searchText: MutableState<String>, tags: MutableState<List<SearchDailySelectedTag>>, statistics: MutableState<DailyStatisticsData>, billList: MutableState<List<DailyItemData>>, firstPageLoading: MutableState<Boolean>, pageNum: MutableIntState, lastPage: MutableState<Boolean>, noMoreInDate: MutableState<Boolean>, dataSourceChangedHandler: State<((String, Map<String, Any?>) -> Unit)?>, bill: DailyItemData, bookIdOverride: Long = 0, detailSnapshot: Any? = null, detailLoaded: Boolean = false) {
    // A positive bookIdOverride wins; otherwise the id comes from parsing bill.billId.
    val actualBookId = bookIdOverride.takeIf { it > 0 } ?: bill.billId.toLongOrNull().orZero()
    val params = bookDailyBillService.getDailyParams()
    navigateChild(
        pagePath = pagePath,
        currentParams = currentParams,
        listState = listState,
        bookId = bookId,
        filter = filter,
        searchText = searchText,
        tags = tags,
        statistics = statistics,
        billList = billList,
        firstPageLoading = firstPageLoading,
        pageNum = pageNum,
        lastPage = lastPage,
        noMoreInDate = noMoreInDate,
        dataSourceChangedHandler = dataSourceChangedHandler,
        targetRoute = "pages/book/daily/create/create",
        initParams = mapOf(
            "title" to "修改账单",
            "from" to "搜索",
            "goHome" to false,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "bill" to (detailSnapshot ?: bill.toSearchRouteMap()),
            "billId" to actualBookId,
            "detailLoaded" to detailLoaded,
        ),
    )
}
