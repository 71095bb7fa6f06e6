package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val DETAILS_PAGE_SIZE = 20

private val dailyDetailsLogger = Logger("DailyDetailsPage")

private fun loadMore(
    scope: CoroutineScope,
    isInitialLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    isNoMoreInDate: MutableState<Boolean>
) {
    // Skip while any load is running or the last page was reached, so scrolling cannot fire
    // overlapping page requests.
    if (
        isInitialLoading.value ||
        isRefreshing.value ||
        isLoadingMore.value ||
        isLastPage.value
    ) {
        return
    }

    // Set before launching, so a second call made before the coroutine starts already returns at
    // the guard.
    isLoadingMore.value = true
    scope.launch {
        try {
            val nextPage = pageNum.value + 1
            val result = withContext(Dispatchers.IO) { fetchDailyBills(nextPage) }
            billList.value = sortDailyDetailsBills(mergeDetailsBills(billList.value, result.list))
            // The page number advances only after a successful fetch, so a failed request does not
            // skip a page.
            pageNum.value = nextPage
            // A short page also ends paging even if the server does not flag it, e.g. 13 items
            // against a page size of 20.
            isLastPage.value = result.lastPage || result.list.size < DETAILS_PAGE_SIZE
            isNoMoreInDate.value = isLastPage.value
        } catch (e: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] loadMore error", e.message)
            pageNum.value = (pageNum.value - 1).coerceAtLeast(1)
        } finally {
            // Cleared on both success and failure; otherwise the guard would block every later
            // load.
            isLoadingMore.value = false
        }
    }
}

private fun applyRouteParams(
    params: Map<String, Any?>,
    bookId: MutableState<Long>,
    dailyParams: MutableState<DailyFilterParams>,
    searchKeyword: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    selectedFilterCount: MutableIntState,
    scope: CoroutineScope,
    isInitialLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statistics: MutableState<DailyStatisticsData>,
    isLastPage: MutableState<Boolean>,
    isNoMoreInDate: MutableState<Boolean>
) {
    bookId.value = bookService.bookId
    // An unset or invalid book id stops here, before params are reset or anything is loaded.
    if (bookId.value <= 0L) {
        Uni.showToast("账本信息异常")
        return
    }

    // Reset, then apply the defaults before the route values, so filters from an earlier visit are
    // dropped and route values override the defaults.
    bookDailyBillService.resetDailyParams()
    bookDailyBillService.updateDailyParams(
        mapOf(
            "checkDate" to false,
            "pageIndex" to 1,
            "dateType" to "收支日期",
            "saleType" to "全部",
            "persons" to emptyList<Any>(),
            "item" to emptyList<Any>(),
            "appr" to emptyList<Any>(),
            "payType" to emptyList<Any>(),
            "links" to emptyList<Any>(),
            "searchVal" to "",
            "startDate" to "1945-10-01",
            "endDate" to DateUtils.formatDate(Date())
        )
    )
    // Route parameters may be nested under "param"; otherwise the whole map is used.
    val routeParams = params["param"].asMap() ?: params
    applyDetailsRouteParams(routeParams)
    // Copy the service params into the page state before the first load, so the UI shows the
    // filters actually in use.
    syncParams(dailyParams, searchKeyword, selectedTags, selectedFilterCount)

    loadFirstPage(
        scope,
        isInitialLoading,
        isRefreshing,
        isLoadingMore,
        pageNum,
        dailyParams,
        searchKeyword,
        selectedTags,
        selectedFilterCount,
        billList,
        statistics,
        isLastPage,
        isNoMoreInDate
    )
}

private fun openDailyCreatePage(
    title: String,
    params: DailyFilterParams,
    listState: LazyListState,
    bookId: MutableState<Long>,
    dailyParams: MutableState<DailyFilterParams>,
    searchKeyword: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    statistics: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    isInitialLoading: MutableState<Boolean>,
    selectedFilterCount: MutableIntState,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    routeState: State<((String, Map<String, Any?>) -> Unit)?>,
    bill: DailyItemData,
    billId: Long = 0L,
    billValue: Any? = null,
    detailLoaded: Boolean = false
) {
    // A non-positive billId falls back to the bill's own id.
    val resolvedBillId = (if (billId <= 0L) null else billId)
        ?: bill.billId.toLongOrNull().orZero()
    // Dates come from the service's current params, not from the params argument.
    val currentParams = bookDailyBillService.getDailyParams()
    navigateChild(
        title,
        params,
        listState,
        bookId,
        dailyParams,
        searchKeyword,
        selectedTags,
        statistics,
        billList,
        isInitialLoading,
        selectedFilterCount,
        isRefreshing,
        isLoadingMore,
        routeState,
        "pages/book/daily/create/create",
        mapOf(
            "title" to "修改账单",
            "from" to "明细",
            "goHome" to false,
            "startDate" to currentParams.startDate,
            "endDate" to currentParams.endDate,
            "bill" to (billValue ?: bill.toDetailsRouteMap()),
            "billId" to resolvedBillId,
            "detailLoaded" to detailLoaded
        )
    )
}
