package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val dailyDetailsLogger = Logger("DailyDetailsPage")

/**
 * Opens the multi-select payer/payee picker, preloaded with every person and the currently
 * filtered ones. The chosen set is applied back into the filter state.
 */
fun CashbookDailyDetailsDetailsPageOnPersonPick(
    scope: CoroutineScope,
    personCallbackId: String,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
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
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The person list is fetched off the main thread before navigating. If it throws, no
            // listener is registered, no navigation happens, and only the failure toast shows.
            val list = withContext(Dispatchers.IO) { personList() }
            // Drop any stale listener and sticky result before subscribing for the picker's result
            EventUtil.off(personCallbackId)
            EventUtil.consumeSticky(personCallbackId)
            // The listener is registered before navigation starts, so a result sent as soon as the
            // picker closes is still caught.
            EventUtil.on(personCallbackId) { data ->
                CashbookDailyDetailsDetailsPageApplyPersonSelection(
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedList = selectedList,
                    refreshToken = refreshToken,
                    scope = scope,
                    loading = loading,
                    loadingMore = loadingMore,
                    refreshing = refreshing,
                    pageNum = pageNum,
                    billList = billList,
                    statisticsData = statisticsData,
                    lastPage = lastPage,
                    noMoreInDate = noMoreInDate,
                    data = data
                )
                // One-shot listener: it unsubscribes after the first result, so a later event on
                // the same id cannot apply a selection again.
                EventUtil.off(personCallbackId)
            }
            CashbookDailyDetailsDetailsPageNavigateChild(
                returnStateKey = returnStateKey,
                backupParams = backupParams,
                listState = listState,
                currentBookId = currentBookId,
                queryParams = queryParams,
                searchText = searchText,
                selectedList = selectedList,
                statisticsData = statisticsData,
                billList = billList,
                lastPage = lastPage,
                pageNum = pageNum,
                noMoreInDate = noMoreInDate,
                childNavigationPending = childNavigationPending,
                latestOnNavigate = latestOnNavigate,
                url = "pages/book/common/muti_contact/muti_contact",
                params = mapOf(
                    "title" to "选择收/付款人",
                    "itemList" to list.map { it.toRouteMap() },
                    "curList" to queryParams.value.persons.map { it.toRouteMap() },
                    "event" to personCallbackId,
                    "bookId" to currentBookId.value
                )
            )
        } catch (e: Exception) {
            // The exception message may be null; it is logged as given.
            dailyDetailsLogger.error("[DailyDetailsPage] onPersonPick error", e.message)
            Uni.showFailToast("加载收/付款人失败")
        } finally {
            // Runs on both success and failure. The loading indicator closes once navigation has
            // been requested, not when the picker returns.
            Uni.hideLoading()
        }
    }
}

/**
 * Opens the pay-type filter picker. No data is preloaded, so this runs synchronously, without a
 * coroutine or loading indicator. The picker gets the id under "callbackId"; the person picker
 * gets it under "event".
 */
fun CashbookDailyDetailsDetailsPageOnPayTypePick(
    callbackId: String,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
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
    currentBookId: MutableState<Long>,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    // Clears any earlier listener and pending sticky result for this id, so only the picker opened
    // here drives the filter.
    EventUtil.off(callbackId)
    EventUtil.consumeSticky(callbackId)
    EventUtil.on(callbackId) { data ->
        CashbookDailyDetailsDetailsPageApplyPayTypeSelection(
            queryParams = queryParams,
            searchText = searchText,
            selectedList = selectedList,
            refreshToken = refreshToken,
            scope = scope,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            billList = billList,
            statisticsData = statisticsData,
            lastPage = lastPage,
            noMoreInDate = noMoreInDate,
            data = data
        )
        EventUtil.off(callbackId)
    }
    CashbookDailyDetailsDetailsPageNavigateChild(
        returnStateKey = returnStateKey,
        backupParams = backupParams,
        listState = listState,
        currentBookId = currentBookId,
        queryParams = queryParams,
        searchText = searchText,
        selectedList = selectedList,
        statisticsData = statisticsData,
        billList = billList,
        lastPage = lastPage,
        pageNum = pageNum,
        noMoreInDate = noMoreInDate,
        childNavigationPending = childNavigationPending,
        latestOnNavigate = latestOnNavigate,
        url = "pages/book/common/filter_items/filter_items",
        params = mapOf(
            "type" to "payType",
            "title" to "选择收支账户",
            "items" to queryParams.value.payType,
            "bookId" to currentBookId.value,
            "callbackId" to callbackId
        )
    )
}
