package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val dailyDetailsLogger = Logger("DailyDetailsPage")

/**
 * Fetches the item names and, if there are any, opens the search selector with them. The chosen
 * value comes back through an event on itemCallbackId.
 */
internal fun cashbookDailyDetailsDetailsPageOnItemPick(
    scope: CoroutineScope,
    itemCallbackId: String,
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    currentBookId: androidx.compose.runtime.MutableState<Long>,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: androidx.compose.foundation.lazy.LazyListState,
    childNavigationPending: androidx.compose.runtime.MutableState<Boolean>,
    latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
) {
    // The keyboard is hidden before the loading overlay appears.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The item list is fetched on the IO dispatcher. The following state and navigation
            // work runs back on the scope's dispatcher.
            val itemList =
                withContext(Dispatchers.IO) { cashbookDailyDetailsDetailsPageOnItemPickList(queryParams) }
            // With no items, no listener is registered and no navigation happens. Only a toast is
            // shown.
            if (itemList.isNotEmpty()) {
                // Re-register a one-shot listener for the selector's result
                EventUtil.off(itemCallbackId)
                // Any sticky result still pending under this id is consumed before the new
                // listener is added, so it cannot be delivered to the listener registered next.
                EventUtil.consumeSticky(itemCallbackId)
                EventUtil.on(itemCallbackId) {
                    cashbookDailyDetailsDetailsPageApplyItemSelection(
                        queryParams, searchText, selectedList, refreshToken, scope,
                        loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, it
                    )
                    // The listener removes itself after applying one selection, so a repeated
                    // event for this id has no effect.
                    EventUtil.off(itemCallbackId)
                }
                // The page's current state goes along with the navigation so it can be restored on
                // return. The selector is preselected with only the first chosen item.
                cashbookDailyDetailsDetailsPageNavigateChild(
                    returnStateKey, backupParams, listState,
                    currentBookId, queryParams, searchText, selectedList, statisticsData, billList, lastPage,
                    pageNum, noMoreInDate, childNavigationPending, latestOnNavigate,
                    "pages/book/common/search_selector/search_selector",
                    mapOf(
                        "title" to "选择日常账单",
                        "list" to itemList,
                        "key" to mapOf("name" to "itemName", "value" to "itemName"),
                        "value" to (queryParams.value.item.firstOrNull() ?: ""),
                        "bookId" to currentBookId.value,
                        "callbackId" to itemCallbackId
                    )
                )
            } else {
                Uni.showToast("暂无日常记账")
            }
        } catch (e: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] onItemPick error", e.message)
            Uni.showToast("暂无日常记账")
        } finally {
            // Runs on success, empty result and error, so the loading overlay is always dismissed.
            Uni.hideLoading()
        }
    }
}

/**
 * Sets a new start date, may adjust the end date, then reloads from the first page.
 */
private fun cashbookDailyDetailsDetailsPageUpdateStartDate(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    date: String,
) {
    // A blank date leaves the filters unchanged and triggers no reload.
    if (date.isBlank()) return
    val currentEnd = queryParams.value.endDate
    // When DateUtils.checkDate holds for the new start against the current end, the end moves to
    // the last day of the new start's month. Otherwise the current end is kept.
    val nextEnd = if (DateUtils.checkDate(date, queryParams.value.endDate)) DateUtils.getMonthSEDate(date).end else currentEnd
    cashbookDailyDetailsDetailsPageUpdateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("startDate" to date, "endDate" to nextEnd, "pageIndex" to 1),
    )
    cashbookDailyDetailsDetailsPageLoadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

/**
 * Sets a new end date, may adjust the start date, then reloads from the first page.
 */
private fun cashbookDailyDetailsDetailsPageUpdateEndDate(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    date: String,
) {
    if (date.isBlank()) return
    val currentStart = queryParams.value.startDate
    // The reverse of the start-date rule. The start is kept when checkDate holds for the new end
    // against it. Otherwise it moves to the first day of the new end's month.
    val nextStart = if (DateUtils.checkDate(date, queryParams.value.startDate)) currentStart else DateUtils.getMonthSEDate(date).start
    cashbookDailyDetailsDetailsPageUpdateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("startDate" to nextStart, "endDate" to date, "pageIndex" to 1),
    )
    cashbookDailyDetailsDetailsPageLoadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

/**
 * Every filter change resets pageIndex to 1 before loading, so paging restarts from the top of the
 * new result set.
 */
internal fun cashbookDailyDetailsDetailsPageOnSearchSubmit(
    searchText: androidx.compose.runtime.MutableState<String>,
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The text is trimmed before it is stored. An all-space entry still reloads, with an empty
    // search value.
    cashbookDailyDetailsDetailsPageUpdateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("searchVal" to searchText.value.trim(), "pageIndex" to 1),
    )
    cashbookDailyDetailsDetailsPageLoadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

private fun cashbookDailyDetailsDetailsPageRemoveSelected(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    type: String,
) {
    // Only these three tag labels clear a filter, and they must match exactly. Any other label
    // changes nothing and skips the reload.
    val changed = when (type) {
        "收/付款人" -> run { cashbookDailyDetailsDetailsPageUpdateParams(queryParams, searchText, selectedList, refreshToken, mapOf("persons" to emptyList<String>(), "pageIndex" to 1)); true }
        "项目" -> run { cashbookDailyDetailsDetailsPageUpdateParams(queryParams, searchText, selectedList, refreshToken, mapOf("item" to emptyList<String>(), "pageIndex" to 1)); true }
        "支付方式" -> run { cashbookDailyDetailsDetailsPageUpdateParams(queryParams, searchText, selectedList, refreshToken, mapOf("payType" to emptyList<String>(), "pageIndex" to 1)); true }
        else -> false
    }
    if (changed) cashbookDailyDetailsDetailsPageLoadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

internal fun cashbookDailyDetailsDetailsPageClearSelected(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
) {
    // All three list filters are cleared in one update, so only one reload runs. The dates and
    // search text are left as they are.
    cashbookDailyDetailsDetailsPageUpdateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("persons" to emptyList<String>(), "item" to emptyList<String>(), "payType" to emptyList<String>(), "pageIndex" to 1),
    )
    cashbookDailyDetailsDetailsPageLoadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

// Listens for bill reload events while the page is shown and cleans up on dispose
internal fun cashbookDailyDetailsDetailsPageLambda78Lambda77(
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData?>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    personsCallbackId: String,
    itemCallbackId: String,
    payTypeCallbackId: String,
    backupParams: DailyFilterParams,
    currentBookId: androidx.compose.runtime.MutableState<Long>,
    returnStateKey: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    childNavigationPending: androidx.compose.runtime.MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Each reload event goes to the page's reload handler with the event payload.
    val reloadListenerId = EventUtil.on("daily.bills.reload") {
        cashbookDailyDetailsDetailsPageLambda78Lambda77Lambda75(
            scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList,
            refreshToken, billList, statisticsData, lastPage, noMoreInDate, it
        )
    }
    // The selector callbacks are unregistered along with the reload listener, so a selection
    // delivered after the page is gone is not applied to its state.
    return effectScope.onDispose {
        EventUtil.off(personsCallbackId)
        EventUtil.off(itemCallbackId)
        EventUtil.off(payTypeCallbackId)
        // The id returned at registration removes only this page's reload listener and leaves
        // other listeners on the same event in place.
        EventUtil.off("daily.bills.reload", reloadListenerId)
    }
}
