package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val DAILY_PAGE_SIZE = 20
private const val DAILY_CREATE_PAGE = "pages/book/daily/create/create"
private val dailyBillsLogger = Logger("DailyBillsPage")

private fun applyRouteParams(
    routeDate: String,
    pageType: MutableState<String>,
    title: MutableState<String>,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    filterRefreshToken: MutableIntState,
    scope: CoroutineScope,
    loadingFirst: MutableState<Boolean>,
    loadingNext: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState
) {
    pageType.value = routeDate
    title.value = "${routeDate}日常记账"
    val range = routeDate.toDailyDateRange()
    // Reset first so filters from a previous route don't survive into the new date range.
    getBookDailyBillService().resetDailyParams()
    getBookDailyBillService().updateDailyParams(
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
            "startDate" to range.first,
            "endDate" to range.second
        )
    )
    // Clear the old results before loading, so the previous route's bills and totals are not shown
    // meanwhile.
    billList.value = emptyList()
    statisticsData.value = DailyStatisticsData()
    lastPage.value = false
    syncFilterUi(filterRefreshToken)
    loadFirstPage(scope, loadingFirst, loadingNext, refreshing, pageNum, billList, statisticsData, lastPage, filterRefreshToken)
}

private fun refreshCurrent(
    scope: CoroutineScope,
    loadingFirst: MutableState<Boolean>,
    loadingNext: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    filterRefreshToken: MutableIntState
) {
    // Skip while any load is running, so two requests never race to overwrite the list and the
    // page counter.
    if (loadingFirst.value || loadingNext.value || refreshing.value) return
    scope.launch {
        try {
            // Reload every page loaded so far in a single request
            val limit = maxOf(DAILY_PAGE_SIZE, pageNum.intValue * DAILY_PAGE_SIZE)
            val result = withContext(Dispatchers.IO) {
                loadBillPage(limit)
            }
            billList.value = sortByCreateTimeDesc(result.first.list)
            statisticsData.value = result.second
            // Round the item count up to whole pages, at least 1: 45 items gives (45 + 19) / 20 =
            // 3, and 0 items gives 1.
            pageNum.intValue = maxOf(1, ((billList.value.size + DAILY_PAGE_SIZE - 1) / DAILY_PAGE_SIZE))
            // A result shorter than the requested limit also counts as the last page, even if the
            // server flag is false.
            lastPage.value = result.first.lastPage || result.first.list.size < limit
            syncFilterUi(filterRefreshToken)
        } catch (e: Exception) {
            // On failure only the log is written; the list, statistics and page count keep their
            // previous values.
            dailyBillsLogger.error("[DailyBillsPage] refreshCurrent error", e.message)
        }
    }
}

private fun navigateChild(
    instanceKey: Long,
    bindingKey: String,
    params: DailyFilterParams,
    listState: androidx.compose.foundation.lazy.LazyListState,
    title: MutableState<String>,
    pageType: MutableState<String>,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    url: String,
    params2: Map<String, Any?>
) {
    // The return state is saved before the pending flag and navigation, so it reflects the list as
    // it was on leaving.
    saveReturnState(instanceKey, bindingKey, params, listState, title, pageType, billList, statisticsData, lastPage, pageNum)
    childNavigationPending.value = true
    latestOnNavigate.value(url, params2)
}

private fun exitPage(
    instanceKey: Long,
    bindingKey: String,
    params: DailyFilterParams,
    onExit: () -> Unit,
    childNavigationPending: MutableState<Boolean>
) {
    // Clear the pending flag and the saved return state before restoring params and leaving, so a
    // later visit starts fresh.
    childNavigationPending.value = false
    DailyBillsReturnStateStore.clear(instanceKey, bindingKey)
    restoreParams(getBookDailyBillService(), params)
    onExit()
}

private fun onBillClick(
    scope: CoroutineScope,
    lastClickTime: MutableLongState,
    pressKey: MutableState<String>,
    pageType: MutableState<String>,
    instanceKey: Long,
    bindingKey: String,
    params: DailyFilterParams,
    listState: androidx.compose.foundation.lazy.LazyListState,
    title: MutableState<String>,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    item: DailyItemData
) {
    // A tap is still being handled
    if (lastClickTime.value != 0L) return
    Uni.hideKeyboard()
    // Also passed to the child route as its transition request id, tying the navigation to this
    // tap.
    val nextRequestId = System.nanoTime()
    pressKey.value = dailyBillsPressKey(item)
    // A nonzero value blocks every later tap until something sets it back to 0.
    lastClickTime.value = nextRequestId
    val billId = item.billId.toLongOrNull().orZero()
    // Refunded entries open the refund bill
    val targetId = when {
        item.refund == 1 && item.refundId > 0 -> item.refundId
        else -> billId
    }
    // With no usable id there is nothing to fetch, so the list item is opened directly.
    if (targetId <= 0L) {
        openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, item, nextRequestId)
        return
    }

    scope.launch {
        Uni.showLoading()
        try {
            val result = withContext(Dispatchers.IO) {
                loadBillDetail(targetId)
            }
            val detailBill = result.bill
            // The raw detail map is preferred over the parsed bill and is the only case that sends
            // detailLoaded as true.
            when {
                result.success && result.raw != null -> openDailyCreatePage(
                    pageType = pageType,
                    instanceKey = instanceKey,
                    bindingKey = bindingKey,
                    params = params,
                    listState = listState,
                    title = title,
                    billList = billList,
                    statisticsData = statisticsData,
                    lastPage = lastPage,
                    pageNum = pageNum,
                    childNavigationPending = childNavigationPending,
                    latestOnNavigate = latestOnNavigate,
                    item = detailBill ?: item,
                    nextRequestId = nextRequestId,
                    billId = targetId,
                    billMap = result.raw,
                    detailLoaded = true
                )

                result.success && detailBill != null -> openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, detailBill, nextRequestId, targetId)
                else -> {
                    if (result.msg.isNotBlank()) {
                        Uni.showFailToast(result.msg)
                    }
                    // This fallback passes the list item's own billId, not the refund target id.
                    openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, item, nextRequestId, billId)
                }
            }
        } catch (exception: Exception) {
            dailyBillsLogger.error("[DailyBillsPage] open detail error", exception.message)
            Uni.showFailToast("网络异常，请重试")
            openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, item, nextRequestId, billId)
        } finally {
            // Runs on success, failure and exception, so the loading overlay never stays up.
            Uni.hideLoading()
        }
    }
}

private fun openDailyCreatePage(
    pageType: MutableState<String>,
    instanceKey: Long,
    bindingKey: String,
    params: DailyFilterParams,
    listState: androidx.compose.foundation.lazy.LazyListState,
    title: MutableState<String>,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    item: DailyItemData,
    nextRequestId: Long,
    billId: Long = 0L,
    billMap: Any? = null,
    detailLoaded: Boolean = false
) {
    // Dates are read from the service at navigation time, so the child page sees the current
    // filter.
    val filterParams = currentParams()
    navigateChild(
        instanceKey = instanceKey,
        bindingKey = bindingKey,
        params = params,
        listState = listState,
        title = title,
        pageType = pageType,
        billList = billList,
        statisticsData = statisticsData,
        lastPage = lastPage,
        pageNum = pageNum,
        childNavigationPending = childNavigationPending,
        latestOnNavigate = latestOnNavigate,
        url = DAILY_CREATE_PAGE,
        params2 = mapOf(
            "title" to "修改账单",
            "from" to pageType.value,
            "goHome" to false,
            "startDate" to filterParams.startDate,
            "endDate" to filterParams.endDate,
            "bill" to (billMap ?: item.toRouteMap()),
            "billId" to (billId.takeIf { it > 0L } ?: item.billId.toLongOrNull().orZero()),
            "detailLoaded" to detailLoaded,
            "__routeTransitionRequestId" to nextRequestId
        )
    )
}
