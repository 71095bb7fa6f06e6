/*
 * Builds the daily bills list screen from shared state holders. It wires page events to list
 * loads, with a teardown that also saves the page's return state. It lays out a LazyColumn of a
 * header, then either an empty tip or keyed bill rows with a load-more footer, plus a floating
 * scroll-to-top button, date-picker callbacks and load-more callbacks. Every function takes
 * MutableState or MutableIntState holders rather than plain values, so a write in one place, such
 * as a reload replacing the items, is seen by every reader on the next recomposition. The event
 * setup belongs inside a DisposableEffect, because the result it returns removes the listeners and
 * saves the state when the page leaves composition.
 */
package cn.valrorio.book.pages.book.daily.bills
import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.DailyFilterParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.book.services.getBookDailyBillService
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import cn.valrorio.book.pages.home.components.DailyFilter
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.LoadMore
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.book.services.BookDailyBillService
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.utils.DateUtils
import java.util.Calendar
import cn.valrorio.common.models.ApprovalInfo

/**
 * Teardown result for dailyBillsEventEffect. It holds the state holders rather than their values,
 * so the snapshot saved in dispose reflects the items, sort key, filter visibility, page and
 * scroll position as they are when the page leaves, not as they were when the effect started.
 */
internal class DailyBillsEventDisposable(
    private val reloadEventId: String,
    private val dailyReloadEventId: String,
    private val refreshEventId: String,
    private val addEventId: String,
    private val updateEventId: String,
    private val deleteEventId: String,
    private val routeFinishedEventId: String,
    private val bookId: Long,
    private val dateKey: String,
    private val filter: DailyFilterParams,
    private val selectedItem: MutableState<DailyItemData?>,
    private val listState: LazyListState,
    private val reloadKey: MutableState<Int>,
    private val totalCount: MutableState<Int>,
    private val sortKey: MutableState<String>,
    private val filterVisible: MutableState<Boolean>,
    private val dailyItems: MutableState<List<DailyItemData>>,
    private val page: MutableIntState
) : DisposableEffectResult {
    /**
     * Listeners are removed before the snapshot is taken, so a reload or bill-change event
     * arriving after this point no longer reaches the handlers that write into this page's states.
     */
    override fun dispose() {
        EventUtil.remove(reloadEventId)
        EventUtil.remove(dailyReloadEventId)
        EventUtil.remove(refreshEventId)
        EventUtil.remove(addEventId)
        EventUtil.remove(updateEventId)
        EventUtil.remove(deleteEventId)
        EventUtil.remove(routeFinishedEventId)
        // The selection is saved by id only, and no selection saves null. LazyColumn indexes count
        // the header item, so scrollIndex 0 is the header, and index 5 with offset 120 means the
        // sixth list item is scrolled 120 px past the top.
        DailyBillsReturnStateStore.save(
            bookId = bookId,
            dateKey = dateKey,
            filter = filter,
            selectedBillId = selectedItem.value?.id,
            scrollIndex = listState.firstVisibleItemIndex,
            scrollOffset = listState.firstVisibleItemScrollOffset,
            reloadKey = reloadKey.value,
            total = totalCount.value,
            sortKey = sortKey.value,
            filterVisible = filterVisible.value,
            items = dailyItems.value,
            pageCount = page.intValue
        )
    }
}

/**
 * Registers one listener per page event and returns the handle that unregisters them. Each
 * EventUtil.on returns an id that must be kept, since removal is by that id. Full reloads go to
 * loadFirstPage, while refresh and the add, update and delete bill events all go to
 * refreshCurrent, so any bill change re-fetches the current list instead of patching one row.
 */
internal fun dailyBillsEventEffect(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>,
    showEmptyTip: MutableState<Boolean>,
    page: MutableIntState,
    sortKey: MutableState<String>,
    filterVisible: MutableState<Boolean>,
    dailyItems: MutableState<List<DailyItemData>>,
    nextPage: MutableIntState,
    transitionRequestId: MutableLongState,
    transitionName: MutableState<String>,
    bookId: Long,
    dateKey: String,
    filter: DailyFilterParams,
    selectedItem: MutableState<DailyItemData?>,
    listState: LazyListState,
    reloadKey: MutableState<Int>,
    totalCount: MutableState<Int>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    val reloadEventId = EventUtil.on("daily.bills.reload") {
        loadFirstPage(scope, loading, hasMoreFlag, showEmptyTip, page, sortKey, filterVisible, dailyItems, nextPage)
    }

    val dailyReloadEventId = EventUtil.on("book.daily.reload") {
        // Same first-page load as the listener above, differing only in the DIALOG load mode.
        loadFirstPage(scope, loading, hasMoreFlag, showEmptyTip, page, sortKey, filterVisible, dailyItems, nextPage, LoadMode.DIALOG)
    }

    val refreshEventId = EventUtil.on("book.daily.refresh") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }

    val addEventId = EventUtil.on("book.daily.bill.add") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }
    val updateEventId = EventUtil.on("book.daily.bill.upt") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }
    val deleteEventId = EventUtil.on("book.daily.bill.del") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }

    // Clears the page's transition name once the route transition this page started has reported
    // finished.
    val routeFinishedEventId = EventUtil.on("main.routeTransition.finished") { payload ->
        val requestId = dailyBillsTransitionRequestId(payload)
        // A request id of 0 means none is pending, so a payload yielding 0 never matches. Example:
        // with transitionRequestId at 42, a payload yielding 42 clears the name and resets the id
        // to 0; a repeated 42 then finds 0 and does nothing, and a payload yielding 7 is ignored.
        if (requestId != 0L && requestId == transitionRequestId.longValue) {
            transitionName.value = ""
            transitionRequestId.longValue = 0L
        }
    }

    return DailyBillsEventDisposable(
        reloadEventId,
        dailyReloadEventId,
        refreshEventId,
        addEventId,
        updateEventId,
        deleteEventId,
        routeFinishedEventId,
        bookId,
        dateKey,
        filter,
        selectedItem,
        listState,
        reloadKey,
        totalCount,
        sortKey,
        filterVisible,
        dailyItems,
        page
    )
}

/**
 * Pull-to-refresh entry point: the same first-page load the reload event uses, but in
 * LoadMode.REFRESH, so every trigger shares one loading path.
 */
internal fun refreshFirstPage(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>,
    showEmptyTip: MutableState<Boolean>,
    page: MutableIntState,
    sortKey: MutableState<String>,
    filterVisible: MutableState<Boolean>,
    dailyItems: MutableState<List<DailyItemData>>,
    nextPage: MutableIntState
) {
    loadFirstPage(
        scope = scope,
        loading = loading,
        hasMoreFlag = hasMoreFlag,
        showEmptyTip = showEmptyTip,
        page = page,
        sortKey = sortKey,
        filterVisible = filterVisible,
        dailyItems = dailyItems,
        nextPage = nextPage,
        mode = LoadMode.REFRESH
    )
}

/**
 * Hosts the list and an overlay button in one Box. The Image is declared after the LazyColumn, so
 * it is drawn on top of the rows.
 */
@Composable
internal fun BoxScope.dailyBillsRefresherContent(
    listState: LazyListState,
    bookId: Long,
    dateKey: String,
    filter: DailyFilterParams,
    filterVisible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    refreshing: State<Boolean>,
    controller: LabelPickerController,
    scope: CoroutineScope,
    sortKey: MutableState<String>,
    page: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    totalCount: MutableState<Int>,
    nextPage: MutableIntState,
    transitionName: MutableState<String>,
    selectedItem: MutableState<DailyItemData?>,
    showEmptyTip: MutableState<Boolean>,
    reloadKey: MutableState<Int>,
    transitionRequestId: MutableLongState,
    loadingMore: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>,
    showScrollTop: State<Boolean>
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
            state = listState
        ) {
            dailyBillsItems(
                bookId = bookId,
                dateKey = dateKey,
                filter = filter,
                filterVisible = filterVisible,
                loading = loading,
                listState = listState,
                refreshing = refreshing,
                controller = controller,
                sortKey = sortKey,
                page = page,
                dailyItems = dailyItems,
                totalCount = totalCount,
                nextPage = nextPage,
                transitionName = transitionName,
                selectedItem = selectedItem,
                showEmptyTip = showEmptyTip,
                scope = scope,
                reloadKey = reloadKey,
                transitionRequestId = transitionRequestId,
                loadingMore = loadingMore,
                hasMoreFlag = hasMoreFlag
            )
        }

        // The button shows only while the scroll condition holds and there is at least one bill;
        // on an empty list it stays hidden even when showScrollTop is true. The tap starts the
        // scroll in the passed scope.
        if (showScrollTop.shouldShowScrollTop() && dailyItems.dailyItemsOf().isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 90.dp)
                    .size(45.dp)
                    .clip(RoundedCornerShape(45.dp))
                    .clickable { listState.scrollToTop(scope) },
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Emits rows in a fixed order: a header with a constant key, then either one empty-tip item, or
 * the bills followed by a load-more footer. The footer exists only when there are bills, so an
 * empty list offers no load-more tap.
 */
private fun LazyListScope.dailyBillsItems(
    bookId: Long,
    dateKey: String,
    filter: DailyFilterParams,
    filterVisible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    listState: LazyListState,
    refreshing: State<Boolean>,
    controller: LabelPickerController,
    sortKey: MutableState<String>,
    page: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    totalCount: MutableState<Int>,
    nextPage: MutableIntState,
    transitionName: MutableState<String>,
    selectedItem: MutableState<DailyItemData?>,
    showEmptyTip: MutableState<Boolean>,
    scope: CoroutineScope,
    reloadKey: MutableState<Int>,
    transitionRequestId: MutableLongState,
    loadingMore: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>
) {
    item(key = "daily_bills_header") {
        dailyBillsHeader(
            bookId = bookId,
            dateKey = dateKey,
            filter = filter,
            filterVisible = filterVisible,
            loading = loading,
            listState = listState,
            refreshing = refreshing,
            controller = controller,
            sortKey = sortKey,
            page = page,
            dailyItems = dailyItems,
            totalCount = totalCount,
            nextPage = nextPage,
            transitionName = transitionName,
            selectedItem = selectedItem
        )
    }

    // Constant keys on the header, empty and footer items give each a stable identity in the
    // LazyColumn as the list switches between its empty and filled states.
    if (dailyItems.dailyItemsOf().isEmpty()) {
        item(key = "daily_bills_empty") {
            showEmptyTip.emptyBillsItem()
        }
    } else {
        // The list is read once, so the count, keys and row content are all built from the same
        // list value. Per-bill keys from dailyItemKey keep scroll position and row state tied to a
        // bill when a refresh inserts or removes rows above it.
        val list = dailyItems.dailyItemsOf()
        items(
            count = list.size,
            key = { index -> list.dailyItemKey(index) },
            itemContent = list.dailyItemContent(
                bookId = bookId,
                dateKey = dateKey,
                transitionName = transitionName,
                scope = scope,
                loading = loading,
                totalCount = totalCount,
                nextPage = nextPage,
                dailyItems = dailyItems,
                filter = filter,
                filterVisible = filterVisible,
                listState = listState,
                refreshing = refreshing,
                sortKey = sortKey,
                reloadKey = reloadKey,
                transitionRequestId = transitionRequestId
            )
        )

        item(key = "daily_bills_load_more") {
            loadingMore.loadMoreItem(
                scope = scope,
                totalCount = totalCount,
                showEmptyTip = showEmptyTip,
                hasMoreFlag = hasMoreFlag,
                nextPage = nextPage,
                dailyItems = dailyItems
            )
        }
    }
}

// Daily bills page: summary header, empty state, list keys, load-more footer
// and date-picker callbacks. Used here and declared elsewhere in this file:
//   fun cashbookDailyBillsPageLambda27(state: MutableState<DailyStatisticsData>): DailyStatisticsData
//   fun cashbookDailyBillsPageLambda30(state: MutableState<Boolean>): Boolean
//   fun cashbookDailyBillsPageLambda36(state: MutableState<Boolean>): Boolean
//   fun cashbookDailyBillsPageLambda39(state: MutableState<Boolean>): Boolean
//   fun cashbookDailyBillsPageLambda51(state: MutableIntState): Int
//   fun cashbookDailyBillsPageLambda54(state: MutableState<DatePickerBothConfig?>): DatePickerBothConfig?
//   fun cashbookDailyBillsPageLambda55(state: MutableState<DatePickerBothConfig?>, config: DatePickerBothConfig?)
//   fun DailyBillsSummaryRow(data: DailyStatisticsData)
//   fun DailyBillsEmptyState(empty: Boolean)
//   fun DailyItemData.dailyBillItemKey(index: Int): String
@Composable
private fun LazyItemScope.dailyBillsHeaderItem(
    bookId: Long,
    keyword: String,
    filterParams: DailyFilterParams,
    isEmpty: MutableState<Boolean>,
    filterFlag: MutableState<Boolean>,
    listState: LazyListState,
    isRefreshing: State<Boolean>,
    labelPickerController: LabelPickerController,
    summaryState: MutableState<DailyStatisticsData>,
    tabIndex: MutableIntState,
    shouldRefresh: MutableState<Boolean>,
    pageState: MutableState<Int>,
    pageIndex: MutableIntState,
    onRefresh: MutableState<Int>,
    datePickerConfig: MutableState<DatePickerBothConfig?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DailyBillsSummaryRow(data = cashbookDailyBillsPageLambda27(summaryState))
        // Keying on the tab index discards and recreates everything in this block whenever the tab
        // changes, including the remembered callbacks below and any state DailyFilter remembers,
        // so no filter input carries over between tabs.
        androidx.compose.runtime.key(cashbookDailyBillsPageLambda51(tabIndex)) {
            // The callback is whatever cashbookDailyBillsPageFilter returns. It is computed once
            // and rebuilt only when a listed key changes; holders not in the key list, such as
            // pageState and onRefresh, are captured from the composition that built it.
            val onFilterChange = remember(
                bookId,
                keyword,
                filterParams,
                isEmpty,
                filterFlag,
                listState,
                isRefreshing
            ) {
                cashbookDailyBillsPageFilter(
                    bookId,
                    keyword,
                    filterParams,
                    listState,
                    isEmpty,
                    filterFlag,
                    shouldRefresh,
                    summaryState,
                    pageState,
                    pageIndex,
                    onRefresh,
                    isRefreshing
                )
            }
            // Remembered without keys, so it is created once per tab-index block. It hides the
            // soft keyboard before storing the chosen picker config.
            val datePickerConfirm = remember {
                { value: DatePickerBothConfig ->
                    Uni.hideKeyboard()
                    cashbookDailyBillsPageLambda55(datePickerConfig, value)
                }
            }
            // The current config is read before the state is cleared, because clearing would lose
            // it. Its onHide then runs with the picker state already null, and a null previous
            // config skips the call.
            val datePickerCancel: () -> Unit = remember {
                {
                    val previous = cashbookDailyBillsPageLambda54(datePickerConfig)
                    cashbookDailyBillsPageLambda55(datePickerConfig, null)
                    previous?.onHide?.invoke()
                }
            }
            // Rebuilt only when a different controller is passed; a label click just forwards its
            // options to controller.open.
            val labelPickerOpen = remember(labelPickerController) {
                { options: LabelPickerOptions ->
                    labelPickerController.open(options)
                }
            }
            DailyFilter(
                onFilterChange = onFilterChange,
                onDatePickerConfirm = datePickerConfirm,
                onDatePickerCancel = datePickerCancel,
                onLabelClick = labelPickerOpen
            )
        }
    }
}

@Composable
private fun LazyItemScope.dailyBillsEmptyItem(
    isEmpty: MutableState<Boolean>
) {
    DailyBillsEmptyState(empty = cashbookDailyBillsPageLambda30(isEmpty))
}

@Composable
private fun LazyItemScope.loadMoreItem(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    pageState: MutableState<Int>,
    isEnd: MutableState<Boolean>,
    pageIndex: MutableIntState,
    bills: MutableState<ArrayList<DailyItemData>>
) {
    // Loading more is allowed only when neither a load-more nor a refresh is running, so a tap
    // during a pull-to-refresh does nothing. Both flags are read again on every recomposition.
    val enabled = !cashbookDailyBillsPageLambda36(isLoadingMore) &&
        !cashbookDailyBillsPageLambda39(isRefreshing)
    // Keyed only on scope, so the click keeps the state holders captured in its first composition.
    val onClick = remember(scope) {
        {
            cashbookDailyBillsPageLoadMore(
                scope,
                pageState,
                isEnd,
                isLoadingMore,
                isRefreshing,
                pageIndex,
                bills
            )
        }
    }
    Box(
        modifier = Modifier.clickable(
            enabled = enabled,
            onClick = onClick
        ),
        contentAlignment = Alignment.TopStart
    ) {
        LoadMore(
            isLoadingMore = cashbookDailyBillsPageLambda36(isLoadingMore),
            loadMoreText = listOf("正在拼命拉取...", "-- 没有更多了 --")
        )
    }
}

/**
 * Scrolling the list is a suspend call, so it is launched in the given scope; this function
 * returns at once without waiting for the scroll.
 */
private fun scrollToTop(
    scope: CoroutineScope,
    listState: LazyListState
) {
    scope.launch {
        scrollToTopItem(listState)
    }
}

/**
 * The config's own onConfirm receives the result first; only then is the picker state set to null.
 */
private fun onDatePickerConfirm(
    config: DatePickerBothConfig,
    state: MutableState<DatePickerBothConfig?>,
    it: DatePickerBothResult
) {
    config.onConfirm(it)
    cashbookDailyBillsPageLambda55(state, null)
}

/**
 * Same order as confirming: the config's onHide runs before the picker state is cleared.
 */
private fun onDatePickerHide(
    config: DatePickerBothConfig,
    state: MutableState<DatePickerBothConfig?>
) {
    config.onHide()
    cashbookDailyBillsPageLambda55(state, null)
}

/**
 * Captures a return snapshot keyed by one bill id and table name. The bill list is saved through
 * toList, a new list, so later changes to the live list don't alter the saved one. Filter and
 * service params pass through copyValue, and the scroll index and offset are read from listState
 * at call time.
 */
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

// declarations that stood twice in Bills.kt (the first copies are built)
private const val PAGE_SIZE = 20
private val dailyBillsLogger = Logger("DailyBillsPage")
/**
 * Formats as year-month-day with 24-hour time and seconds. The default locale is read once, when
 * this property is initialized, not on each format call.
 */
private val dailyBillCreateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
