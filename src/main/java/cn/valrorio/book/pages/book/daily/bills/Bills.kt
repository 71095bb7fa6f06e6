/*
 * Shows a paged list of daily bookkeeping bills for one book and one date-range label, with
 * totals, a filter header and a tap-through to the bill edit page. The composable page keeps every
 * list, paging and loading flag in its own state holders and passes those holders to top-level
 * functions that launch loads on the page's coroutine scope. Filter criteria live in the shared
 * bookDailyBillService: a fresh entry resets them from the route label, and leaving restores the
 * copy taken at entry. Before a child page opens, a pending flag is set, so that disposal saves a
 * snapshot to DailyBillsReturnStateStore that the next composition takes back. Loads are gated by
 * the loading, loading-more and refreshing flags, so only one fetch changes the list at a time.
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
import cn.valrorio.book.pages.home.components.DailyItem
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
 * Rows per page; a page that returns fewer rows than this is taken as the last one, so with 20 a
 * page of 13 rows stops further loading.
 */
private const val PAGE_SIZE = 20
private const val DATE_TYPE_CREATE = "创建日期"
private const val DEFAULT_PAGE_TYPE = "今日"
private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"
private val dailyBillsLogger = Logger("DailyBillsPage")
/**
 * Parses bill create times for sorting; the pattern is 19 characters long, which is why
 * toDailyCreateMs cuts its input to 19.
 */
private val dailyBillCreateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

// Entry point that opens the cashbook daily bills page with the default modifier.
@Composable
fun BookDailyBillsBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Passes only the route params and callbacks, so the page uses its default Modifier.
    CashbookDailyBillsPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Builds the page. It restores a saved snapshot or loads from the route label, pages more rows as
 * the list nears its end, and saves its state when disposed while a child navigation is pending.
 * Loading, paging and navigation are handed to the top-level functions below, which receive the
 * state holders themselves rather than their values, so that coroutines finishing later still
 * write into this composition's state.
 */
@Composable
fun CashbookDailyBillsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Held as State so handlers created once (the bill tap path) always call the latest navigate
    // callback.
    val currentNavigateState = rememberUpdatedState(onNavigate)
    val currentNavigate by currentNavigateState
    val lifecycleOwner = LocalLifecycleOwner.current
    val labelController = remember { LabelPickerController() }
    val bookId = bookService.bookId
    // The route's "type" value, trimmed, with a default label when missing or blank; it keys the
    // restored snapshot, the entry params and the title.
    val entryPageType = remember(params) { params.routeType() }
    // Null on a first entry; when present it seeds the list, paging, title and scroll position
    // below.
    val restoredState = remember(bookId, entryPageType) {
        DailyBillsReturnStateStore.take(bookId, entryPageType)
    }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restoredState?.listOffset ?: 0
    )
    // Filter params to fall back on when the page is left
    val entryParams = remember(bookId, entryPageType) {
        // Prefers the snapshot's original params, so after any number of child round trips the
        // back button still restores the params from the very first entry.
        restoredState?.originalParams?.copyValue()
            ?: bookDailyBillService.dailyParams.copyValue()
    }
    // Set just before a child page opens and cleared on ON_RESUME or by exitPage; the dispose
    // handler saves a snapshot only while it is true.
    val childNavigationPendingState = remember { mutableStateOf(false) }
    var childNavigationPending by childNavigationPendingState
    val titleState = remember(entryPageType) { mutableStateOf(restoredState?.title ?: "日常记账统计") }
    var title by titleState
    val pageTypeState = remember(entryPageType) { mutableStateOf(restoredState?.pageType ?: entryPageType) }
    var pageType by pageTypeState
    // Not keyed, so the list survives a change of entry type within the same composition;
    // applyRouteParams clears it explicitly.
    val billListState = remember { mutableStateOf(restoredState?.billList ?: emptyList<DailyItemData>()) }
    var billList by billListState
    val statisticsDataState = remember { mutableStateOf(restoredState?.statisticsData ?: DailyStatisticsData()) }
    var statisticsData by statisticsDataState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val lastPageState = remember { mutableStateOf(restoredState?.lastPage ?: false) }
    var lastPage by lastPageState
    // Count of pages merged into billList; loadMore asks for pageNum + 1 and refreshCurrent
    // reloads pageNum pages at once.
    val pageNumState = remember { mutableIntStateOf(restoredState?.pageNum ?: 1) }
    var pageNum by pageNumState
    // Press key of the last tapped bill; DailyBillsList compares it with each row's key to draw
    // that row pressed.
    val assetNameTextState = remember { mutableStateOf("") }
    var assetNameText by assetNameTextState
    // Nonzero while a bill tap is being handled (it stores the tap's nanoTime id); onBillClick
    // ignores taps until the ON_RESUME observer resets it to 0.
    val detailIdState = remember { mutableLongStateOf(0L) }
    var detailId by detailIdState
    // Bumped by syncFilterUi and handed to DailyFilter as its refresh signal, so the filter header
    // re-reads the service params after they change.
    val filterRefreshTokenState = remember { mutableIntStateOf(0) }
    var filterRefreshToken by filterRefreshTokenState
    // Non-null shows the date picker overlay; cleared on confirm or hide.
    val datePickerConfigState = remember { mutableStateOf<DatePickerBothConfig?>(null) }
    var datePickerConfig by datePickerConfigState

    val showBackToTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 }
    }

    // The LazyColumn has a header at index 0, so bill i sits at index i + 1. With 20 bills the
    // condition lastVisibleIndex >= 19 becomes true once the 19th bill row is visible.
    val shouldLoadMore by remember {
        derivedStateOf {
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            billList.isNotEmpty() && lastVisibleIndex >= billList.size - 1
        }
    }

    // Restore the page returned to, or load from the route params on first entry
    LaunchedEffect(params) {
        // Without a valid book id nothing is loaded and the page stays empty.
        if (bookService.bookId <= 0L) {
            Uni.showFailToast("账本信息异常")
            return@LaunchedEffect
        }
        if (restoredState == null) {
            applyRouteParams(
                entryPageType, pageTypeState, titleState, billListState, statisticsDataState, lastPageState, filterRefreshTokenState,
                scope, loadingState, loadingMoreState, refreshingState, pageNumState
            )
        } else {
            // If the service params still equal the snapshot's active ones, the child page did not
            // change the filter and the restored rows are still valid.
            val current = currentParams().copyValue()
            val sameParams = current == restoredState.activeParams
            val activeParams = if (sameParams) restoredState.activeParams else current
            bookDailyBillService.restoreParams(activeParams)
            // The title is rebuilt from the entry label, the same form applyRouteParams uses.
            pageType = entryPageType
            title = entryPageType + "日常记账"
            syncFilterUi(filterRefreshTokenState)
            // Both sticky events are consumed before the branch, so neither stays pending to
            // trigger a reload later, even when the params changed and a first-page load runs
            // instead.
            val billsReload = EventUtil.consumeSticky("daily.bills.reload") != null
            val dailyReload = EventUtil.consumeSticky("book.daily.reload") != null
            if (!sameParams) {
                // Changed filters make the restored rows stale, so paging starts over at page one.
                loadFirstPage(scope, loadingState, loadingMoreState, refreshingState, pageNumState, billListState, statisticsDataState, lastPageState, filterRefreshTokenState)
            } else if (billsReload || dailyReload) {
                // Same filters but a reload event: refetch as many rows as were loaded, keeping
                // the restored scroll position meaningful.
                refreshCurrent(scope, loadingState, loadingMoreState, refreshingState, pageNumState, billListState, statisticsDataState, lastPageState, filterRefreshTokenState)
            }
        }
    }

    // Fires only when shouldLoadMore flips from false to true.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            loadMore(scope, loadingState, refreshingState, loadingMoreState, lastPageState, pageNumState, billListState)
        }
    }

    // Re-checks on every change of the last visible index or item count, so if a new page still
    // leaves the end in view (shouldLoadMore stays true and the effect above does not rerun), the
    // next page is still requested.
    LaunchedEffect(listState) {
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collectLatest {
                if (shouldLoadMore) {
                    loadMore(scope, loadingState, refreshingState, loadingMoreState, lastPageState, pageNumState, billListState)
                }
            }
    }

    // On return from a child page that kept this composition alive, the pending flag is cleared so
    // a later dispose does not save a snapshot, and the tap guard is reopened.
    DisposableEffect(lifecycleOwner, bookId, entryPageType) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                childNavigationPending = false
                detailId = 0L
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // onDispose reads the state values at disposal time, so the snapshot holds whatever was on
    // screen when the child page replaced this one.
    DisposableEffect(bookId, entryPageType) {
        onDispose {
            // Keep the page state so it can be restored when coming back from a child page
            if (childNavigationPending) {
                // Stores both the entry params (for the eventual exit) and a copy of the currently
                // active params (to detect filter changes when the page is recreated).
                DailyBillsReturnStateStore.save(
                    bookId,
                    entryPageType,
                    DailyBillsReturnSnapshot(
                        originalParams = entryParams,
                        activeParams = currentParams().copyValue(),
                        title = title,
                        pageType = pageType,
                        billList = billList,
                        statisticsData = statisticsData,
                        lastPage = lastPage,
                        pageNum = pageNum,
                        listIndex = listState.firstVisibleItemIndex,
                        listOffset = listState.firstVisibleItemScrollOffset
                    )
                )
            }
        }
    }

    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = title,
                onBackClick = { exitPage(bookId, entryPageType, entryParams, onBack, childNavigationPendingState) }
            )
            Refresher(
                refreshing = refreshing,
                onRefresh = {
                    loadFirstPage(scope, loadingState, loadingMoreState, refreshingState, pageNumState, billListState, statisticsDataState, lastPageState, filterRefreshTokenState, LoadMode.REFRESH)
                },
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
            ) {
                DailyBillsList(
                    bookId = bookId,
                    pageType = pageType,
                    billList = billList,
                    statisticsData = statisticsData,
                    lastPage = lastPage,
                    pageNum = pageNum,
                    listState = listState,
                    onNavigate = { route, navigateParams ->
                        childNavigationPending = true
                        currentNavigate(route, navigateParams)
                    },
                    loading = loading,
                    loadingMore = loadingMore,
                    pressedKey = assetNameText,
                    filterRefreshToken = filterRefreshToken,
                    onShowDatePicker = { datePickerConfig = it },
                    onShowLabelPicker = { labelController.open(it) },
                    onItemClick = { item ->
                        onBillClick(
                            scope, detailIdState, assetNameTextState, pageTypeState, bookId, entryPageType, entryParams, listState, titleState,
                            billListState, statisticsDataState, lastPageState, pageNumState, childNavigationPendingState, currentNavigateState, item
                        )
                    }
                )
            }
        }

        // The config is cleared before its callback runs, so a callback that opens another picker
        // sets a new config that is not overwritten.
        datePickerConfig?.let { config ->
            DatePickerBoth(
                tip = "",
                dateTypeOptions = config.dateTypeOptions,
                dateTypeConfigList = config.dateTypeConfigList,
                dateType = config.dateType,
                startYear = config.startYear,
                endYear = config.endYear,
                initialStartDate = config.initialStartDate,
                initialEndDate = config.initialEndDate,
                initialActiveDateField = config.initialActiveDateField,
                supportAvoidance = config.supportAvoidance,
                onConfirm = { result ->
                    datePickerConfig = null
                    config.onConfirm(result)
                },
                onHide = {
                    datePickerConfig = null
                    config.onHide()
                }
            )
        }
        LabelPicker(labelController)
    }
}

// The bills list: the summary and filter header, the bills (or the empty state) and the load-more footer.
@Composable
private fun DailyBillsList(
    bookId: Long,
    pageType: String,
    billList: List<DailyItemData>,
    statisticsData: DailyStatisticsData,
    lastPage: Boolean,
    pageNum: Int,
    listState: LazyListState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    loading: Boolean,
    loadingMore: Boolean,
    pressedKey: String,
    filterRefreshToken: Int,
    onShowDatePicker: (DatePickerBothConfig) -> Unit,
    onShowLabelPicker: (LabelPickerOptions) -> Unit,
    onItemClick: (DailyItemData) -> Unit
) {
    // The header item always takes index 0, which is the offset that shouldLoadMore and
    // isNearListEnd work against.
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        item(key = "daily_bills_header") {
            Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                DailyBillsSummaryRow(data = statisticsData)
                DailyFilter(
                    refreshSignal = filterRefreshToken.toLong(),
                    onNavigate = onNavigate,
                    onShowDatePickerBoth = onShowDatePicker,
                    onShowLabelPicker = onShowLabelPicker
                )
            }
        }
        if (billList.isEmpty()) {
            // Shows a spinner during the first load and the empty artwork otherwise.
            item(key = "daily_bills_empty") { DailyBillsEmptyState(loading) }
        } else {
            // Keys come from the bill id, or from its fields plus the index when the id is blank,
            // so rows keep stable identities across merges and resorts.
            items(count = billList.size, key = { index -> dailyBillKey(index, billList[index]) }) { index ->
                val item = billList[index]
                DailyItem(item, pressed = pressedKey == item.dailyBillsPressKey(), onItemClick = onItemClick)
            }
            // The footer is added only when there are rows; it shows the spinner while loading
            // more and the end marker once lastPage is set.
            item(key = "daily_bills_load_more") { LoadMore(loading = loadingMore, showNoMore = lastPage) }
        }
    }
}

/**
 * Scroll offset in pixels that counts as scrolled while the first item is still at the top.
 */
private const val SCROLL_FLAG_THRESHOLD = 100
/**
 * How many trailing list items count as near the end.
 */
private const val NEAR_END_OFFSET = 2


fun emptyAction() = Unit

fun ignoreResult(value: String, tree: Map<String, Any?>) = Unit

/**
 * The helpers below only read or write a state holder's value; they add no logic.
 */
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

/**
 * True once any item past the header is first, or the header is scrolled by at least 100 px; an
 * offset of 120 on index 0 gives true, 50 gives false.
 */
internal fun isScrolledPastThreshold(listState: LazyListState): Boolean {
    return listState.firstVisibleItemIndex > 0 ||
            listState.firstVisibleItemScrollOffset >= SCROLL_FLAG_THRESHOLD
}

// True when the last visible row is within the final two items of a non-empty list.
internal fun isNearListEnd(
    listState: LazyListState,
    billList: MutableState<List<DailyItemData>>
): Boolean {
    val layoutInfo = listState.layoutInfo
    // Before the first layout there are no visible items, so the answer is false.
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
    val totalCount = layoutInfo.totalItemsCount
    // The count includes the header and footer: with 20 bills there are 22 items, and the result
    // turns true once index 20 (the 20th bill) is the last visible.
    return readBillList(billList).isNotEmpty() &&
            lastVisibleIndex >= (totalCount - NEAR_END_OFFSET)
}

/**
 * Increments the token; DailyFilter only watches it changing, so the value itself has no meaning.
 */
private fun syncFilterUi(filterRefreshToken: MutableIntState) {
    filterRefreshToken.intValue = readRefreshToken(filterRefreshToken) + 1
}

/**
 * Returns the service's live params object, not a copy; callers that keep it across changes copy
 * it first.
 */
internal fun currentParams(): DailyFilterParams {
    return bookDailyBillService.dailyParams
}

/**
 * Replaces the list with page one of the current filter. NORMAL mode shows only the list spinner,
 * REFRESH also drives the pull indicator, and DIALOG shows a blocking loading dialog.
 */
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
    // A first-page or more-rows load is already running; this call is dropped rather than queued.
    if (readLoading(loading) || readLoadingMore(loadingMore)) {
        if (mode == LoadMode.REFRESH) writeRefreshing(refreshing, false)
        return
    }
    writeLoading(loading, true)
    if (mode == LoadMode.REFRESH) writeRefreshing(refreshing, true)
    if (mode == LoadMode.DIALOG) Uni.showLoading()
    scope.launch {
        try {
            // Both the local counter and the service's pageIndex go back to 1 before fetching, so
            // later loadMore calls count from page one.
            pageNum.intValue = 1
            bookDailyBillService.updateDailyParams(mapOf("pageIndex" to 1))
            val (listData, statisticsData) = withContext(Dispatchers.IO) { loadFirstPageResult() }
            // The server order is replaced by newest create time first, the same order loadMore
            // keeps after merging.
            billList.value = listData.list.sortByCreateTimeDesc()
            statistics.value = statisticsData
            writeLastPage(
                lastPage,
                listData.lastPage || listData.list.size < PAGE_SIZE
            )
            syncFilterUi(filterRefreshToken)
        } catch (exception: Exception) {
            dailyBillsLogger.error("[DailyBillsPage] loadFirstPage error", exception.message)
            billList.value = emptyList()
            statistics.value = DailyStatisticsData()
            // After a failure the list is cleared and marked as the last page, so the load-more
            // triggers stay idle until a refresh.
            writeLastPage(lastPage, true)
        } finally {
            // All three flags are cleared, so a refresh that was waiting behind this load, or a
            // stale loading-more flag, cannot keep the list locked.
            writeLoading(loading, false)
            writeRefreshing(refreshing, false)
            writeLoadingMore(loadingMore, false)
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
        }
    }
}

/**
 * Appends the next page. It is skipped while any other load runs or after the last page, and it
 * sets loadingMore so loadFirstPage and further loadMore calls wait.
 */
internal fun loadMore(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>
) {
    if (readLoading(loading) || readRefreshing(refreshing) ||
        readLoadingMore(loadingMore) || readLastPage(lastPage)
    ) {
        return
    }
    writeLoadingMore(loadingMore, true)
    scope.launch {
        try {
            // pageNum moves forward only after a successful fetch, so a failed page is requested
            // again by the next trigger.
            val nextPageNum = readPageNum(pageNum) + 1
            val listData = withContext(Dispatchers.IO) { loadMoreResult(nextPageNum) }
            // Rows already present by bill id are replaced by the newer copy, so page overlap
            // after inserts does not duplicate rows.
            val mergedList = mergeBills(
                current = readBillList(billList),
                next = listData.list
            )
            billList.value = mergedList.sortByCreateTimeDesc()
            pageNum.intValue = nextPageNum
            writeLastPage(lastPage, listData.lastPage || listData.list.size < PAGE_SIZE)
        } catch (exception: Exception) {
            dailyBillsLogger.error("[DailyBillsPage] loadMore error", exception.message)
            // On failure pageNum keeps its value, held to at least 1.
            pageNum.intValue = readPageNum(pageNum).coerceAtLeast(1)
        } finally {
            writeLoadingMore(loadingMore, false)
        }
    }
}

/**
 * Row count used by refreshCurrent to size its one reload request.
 */
private const val DAILY_PAGE_SIZE = 20
private const val DAILY_CREATE_PAGE = "pages/book/daily/create/create"

/**
 * Starts a fresh entry: it resets the shared service params, applies the defaults plus the date
 * range derived from the route label, clears the list and the totals, and loads page one.
 */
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
    // Derived before the service reset; the label alone decides the range.
    val range = routeDate.toDailyDateRange()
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
    billList.value = emptyList()
    statisticsData.value = DailyStatisticsData()
    lastPage.value = false
    syncFilterUi(filterRefreshToken)
    loadFirstPage(scope, loadingFirst, loadingNext, refreshing, pageNum, billList, statisticsData, lastPage, filterRefreshToken)
}

/**
 * Reloads the filter without losing how far the user had paged. It is skipped while any load or
 * refresh is running.
 */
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
    if (loadingFirst.value || loadingNext.value || refreshing.value) return
    loadingFirst.value = true
    scope.launch {
        try {
            // Reload every page loaded so far in a single request
            val limit = maxOf(DAILY_PAGE_SIZE, pageNum.intValue * DAILY_PAGE_SIZE)
            val result = withContext(Dispatchers.IO) {
                refreshCurrentResult(limit)
            }
            billList.value = result.first.list.sortByCreateTimeDesc()
            statisticsData.value = result.second
            // pageNum becomes the rounded-up page count of what arrived: 45 rows give (45 + 19) /
            // 20 = 3, and 0 rows give 1.
            pageNum.intValue = maxOf(1, ((billList.value.size + DAILY_PAGE_SIZE - 1) / DAILY_PAGE_SIZE))
            // Fewer rows than the limit means nothing is left, so 45 rows for a limit of 60 marks
            // the last page.
            lastPage.value = result.first.lastPage || result.first.list.size < limit
            syncFilterUi(filterRefreshToken)
        } catch (e: Exception) {
            // On failure the current list and totals stay as they were.
            dailyBillsLogger.error("[DailyBillsPage] refreshCurrent error", e.message)
        } finally {
            loadingFirst.value = false
        }
    }
}

/**
 * Opens a child page through the State-held navigate callback, so the callback current at tap time
 * is used even from a coroutine that started earlier.
 */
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
    // The page saves its return state when it is disposed with a child navigation pending.
    childNavigationPending.value = true
    latestOnNavigate.value(url, params2)
}

/**
 * Leaves the page: the pending flag is cleared first so the dispose handler saves nothing, the
 * stored snapshot is dropped, and the shared service gets back the params copied at entry before
 * onExit runs.
 */
private fun exitPage(
    instanceKey: Long,
    bindingKey: String,
    params: DailyFilterParams,
    onExit: () -> Unit,
    childNavigationPending: MutableState<Boolean>
) {
    childNavigationPending.value = false
    DailyBillsReturnStateStore.clear(instanceKey, bindingKey)
    getBookDailyBillService().restoreParams(params)
    onExit()
}

/**
 * Handles a bill tap. It marks the row pressed, blocks further taps, fetches the bill detail when
 * there is a usable id, and opens the edit page with the best data it got. Every path ends in
 * openDailyCreatePage, even a failed fetch.
 */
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
    // The tap's nanoTime id is also sent as the route transition request id.
    val nextRequestId = System.nanoTime()
    pressKey.value = item.dailyBillsPressKey()
    lastClickTime.value = nextRequestId
    // A non-numeric or blank bill id becomes 0.
    val billId = item.billId.toLongOrNull().orZero()
    // Refunded entries open the refund bill
    val targetId = when {
        // With refund 1 and refundId 57 the detail of 57 is fetched; with refund 1 and refundId 0
        // the bill's own id is used.
        item.refund == 1 && item.refundId > 0 -> item.refundId.toLong()
        else -> billId
    }
    // No usable id: the edit page opens straight from the list row, without a detail fetch and
    // with billId 0.
    if (targetId <= 0L) {
        openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, item, nextRequestId)
        return
    }

    scope.launch {
        // The loading dialog is shown inside the coroutine and hidden in finally, so it closes on
        // every outcome.
        Uni.showLoading()
        try {
            val result = withContext(Dispatchers.IO) {
                loadBillDetailResult(targetId)
            }
            val detailBill = result.bill
            when {
                // A raw detail map is preferred; it is passed as the route's bill data, and
                // detailLoaded tells the edit page it is complete.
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

                // Only a parsed bill: it replaces the list row, and detailLoaded stays false.
                result.success && detailBill != null -> openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, detailBill, nextRequestId, targetId)
                else -> {
                    if (result.msg.isNotBlank()) {
                        Uni.showFailToast(result.msg)
                    }
                    // The fallback passes the row's own billId, not the refund id that was
                    // fetched.
                    openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, item, nextRequestId, billId)
                }
            }
        } catch (exception: Exception) {
            dailyBillsLogger.error("[DailyBillsPage] open detail error", exception.message)
            Uni.showFailToast("网络异常，请重试")
            openDailyCreatePage(pageType, instanceKey, bindingKey, params, listState, title, billList, statisticsData, lastPage, pageNum, childNavigationPending, latestOnNavigate, item, nextRequestId, billId)
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Builds the edit page's route params. The date range comes from the live service params, the bill
 * data is the raw detail map or the row flattened by toRouteMap, and billId is the explicit id
 * when positive, else the row's parsed id.
 */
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

/**
 * A disposal result that removes its lifecycle observer from the owner when disposed.
 */
internal class DailyBillsLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}

/**
 * Registers an observer that, on ON_RESUME while a return is pending, clears the pending flag and
 * the stored snapshot for this book and key. The returned result removes the observer when
 * disposed.
 */
internal fun dailyBillsLifecycleEffect(
    owner: LifecycleOwner,
    bookId: Long,
    dateKey: String,
    returnPending: MutableState<Boolean>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && returnPending.value) {
            returnPending.value = false
            DailyBillsReturnStateStore.clear(bookId, dateKey)
        }
    }
    owner.lifecycle.addObserver(observer)
    return DailyBillsLifecycleDisposable(owner, observer)
}

private fun dailyBillKey(index: Int, item: DailyItemData): Any {
    return item.dailyBillItemKey(index)
}

/**
 * Draws three equal cells for total cost, total income and balance. The balance takes the income
 * color when it is zero or more and the cost color when negative, so a balance of -12.5 shows in
 * the cost color.
 */
@Composable
private fun DailyBillsSummaryRow(
    data: DailyStatisticsData,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(65.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 5.dp, end = 5.dp, top = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DailyBillsSummaryCell(
            title = "总支出(元)",
            money = data.allCost,
            positiveColorRes = R.color.color_279F45,
        )

        Spacer(modifier = Modifier.size(5.dp))

        DailyBillsSummaryCell(
            title = "总收入(元)",
            money = data.allSale,
            positiveColorRes = R.color.color_C40000,
        )

        Spacer(modifier = Modifier.size(5.dp))

        DailyBillsSummaryCell(
            title = "结余(元)",
            money = data.earnings,
            positiveColorRes = if (data.earnings.value >= 0) R.color.color_C40000 else R.color.color_279F45,
        )
    }
}

/**
 * A cell is in its plain state only when the value is exactly 0.0: then the title band is grey and
 * the amount uses the grey text color, otherwise the band and the amount take the given color.
 */
@Composable
private fun RowScope.DailyBillsSummaryCell(
    title: String,
    money: MoneyInfo,
    positiveColorRes: Int,
) {
    val enabled = money.value != 0.0
    val positiveColor = colorResource(positiveColorRes)
    val zeroColor = colorResource(R.color.color_606060)

    Column(
        modifier = Modifier
            .height(50.dp)
            .weight(1f)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(
                    if (enabled) positiveColor else colorResource(R.color.color_F0F0F0),
                    RoundedCornerShape(
                        topStart = 4.dp,
                        topEnd = 4.dp,
                        bottomStart = 0.dp,
                        bottomEnd = 0.dp,
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                color = if (enabled) colorResource(R.color.color_FFFFFF) else zeroColor,
                fontSize = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = money.name.ifBlank {
                    "0"
                },
                modifier = Modifier
                    .padding(horizontal = 4.dp),
                color = if (enabled) positiveColor else zeroColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}


/**
 * Fills the list area below the header; the spinner stands in for the artwork while loading, so an
 * empty result is not shown before the first load ends.
 */
@Composable
private fun DailyBillsEmptyState(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = colorResource(id = R.color.color_C40000),
                strokeWidth = 2.dp
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(id = R.drawable.no_bill_date2),
                    contentDescription = null,
                    modifier = Modifier.size(width = 120.dp, height = 90.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "暂无日常记账",
                    modifier = Modifier.padding(top = 6.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(15f).sp
                )
            }
        }
    }
}

/**
 * Copies the params with new lists and copied person entries. A later change to the service's
 * lists then cannot alter a stored copy, and the data-class equality used on return compares
 * values, not shared references. Elements of links, item, payType and appr are not copied.
 */
private fun DailyFilterParams.copyValue(): DailyFilterParams {
    return copy(
        person = person.copy(),
        persons = persons.map { it.copy() },
        links = links.toList(),
        item = item.toList(),
        payType = payType.toList(),
        appr = appr.toList()
    )
}

/**
 * Writes every filter field back to the service through updateDailyParams, keyed by the service's
 * param names.
 */
fun BookDailyBillService.restoreParams(params: DailyFilterParams) {
    updateDailyParams(
        mapOf(
            "pageIndex" to params.pageIndex,
            "checkDate" to params.checkDate,
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "saleType" to params.saleType,
            "person" to params.person,
            "persons" to params.persons,
            "links" to params.links,
            "item" to params.item,
            "payType" to params.payType,
            "appr" to params.appr,
            "searchVal" to params.searchVal
        )
    )
}

/**
 * A non-string value is converted with toString; a missing or blank one falls back to the default
 * label.
 */
private fun Map<String, Any?>.routeType(): String {
    return this["type"].asString().trim().ifBlank { "今日" }
}

// Maps a date-range label to its start and end dates; unknown labels give today for both.
private fun String.toDailyDateRange(): Pair<String, String> {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH)
    val today = DateUtils.formatDate(calendar.time)

    return when (this) {
        "本周" -> {
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and the week starts on Monday. A
            // Wednesday (4) gives an offset of -2, and a Sunday gives -6, both landing on that
            // week's Monday.
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            val startOffset = if (dayOfWeek == Calendar.SUNDAY) -6 else 2 - dayOfWeek
            calendar.add(Calendar.DAY_OF_MONTH, startOffset)
            val startDate = DateUtils.formatDate(calendar.time)
            // Six days after Monday gives the Sunday that ends the range.
            calendar.add(Calendar.DAY_OF_MONTH, 6)
            val endDate = DateUtils.formatDate(calendar.time)
            startDate to endDate
        }

        "上月" -> {
            calendar.set(Calendar.YEAR, year)
            // The day is set to 1 before the month moves, so on the 31st the shift cannot overflow
            // into the following month. In January, month - 1 is -1, which the lenient Calendar
            // turns into December of the year before.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.MONTH, month - 1)
            val startDate = DateUtils.formatDate(calendar.time)
            // The last day of the previous month, for example 28 or 29 for February.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            val endDate = DateUtils.formatDate(calendar.time)
            startDate to endDate
        }

        "本月" -> {
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            val startDate = DateUtils.formatDate(calendar.time)
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            val endDate = DateUtils.formatDate(calendar.time)
            startDate to endDate
        }

        "今年" -> {
            // The whole current calendar year, first to last day.
            String.format("%04d-01-01", year) to String.format("%04d-12-31", year)
        }

        else -> {
            today to today
        }
    }
}

/**
 * Newest create time first. Rows whose time cannot be parsed count as 0 and sink to the end, and
 * the stable sort keeps their server order among themselves.
 */
private fun List<DailyItemData>.sortByCreateTimeDesc(): List<DailyItemData> {
    return sortedWith { left, right ->
        compareValues(
            right.createTime.toDailyCreateMs(),
            left.createTime.toDailyCreateMs()
        )
    }
}

private fun String.toDailyCreateMs(): Long {
    // Values longer than the pattern, such as ones with fractional seconds, are cut to its 19
    // characters, and slash separators become dashes. A date-only value has no time part, fails to
    // parse and gives 0.
    val value = trim().take(19)
    if (value.isBlank()) return 0L
    return runCatching {
        dailyBillCreateTimeFormat.parse(value.replace("/", "-"))?.time ?: 0L
    }.getOrDefault(0L)
}

/**
 * Merges by bill id: a matching row is replaced in place, anything else is appended. Rows with a
 * blank id never match, so they are always appended. Each incoming row scans the merged list, so
 * the cost grows with the product of the two sizes.
 */
private fun mergeBills(current: List<DailyItemData>, next: List<DailyItemData>): List<DailyItemData> {
    if (next.isEmpty()) return current
    val merged = current.toMutableList()
    next.forEach { item ->
        val index = merged.indexOfFirst { item.billId.isNotBlank() && it.billId == item.billId }
        if (index >= 0) {
            merged[index] = item
        } else {
            merged.add(item)
        }
    }
    return merged
}

/**
 * Uses the trimmed bill id when present. Otherwise the key is built from refund id, create time,
 * date and item name, which two rows can share.
 */
fun DailyItemData.dailyBillsPressKey(): String {
    val billIdKey = billId.trim()
    if (billIdKey.isNotEmpty()) return "daily_bill_${billIdKey}"
    return "daily_bill_${refundId}_${createTime}_${date}_${itemName}"
}

private fun DailyItemData.dailyBillItemKey(index: Int): String {
    val key = dailyBillsPressKey()
    // Only rows without a bill id get the index appended, keeping LazyColumn keys unique when
    // their composite keys collide.
    return if (billId.isBlank()) "${key}_$index" else key
}

// Reads the route transition request id from a route argument map; 0 when absent or unparsable.
private fun Any.dailyBillsTransitionRequestId(): Long {
    val map = this as? Map<*, *>
    return when (val value = map?.get("__routeTransitionRequestId")) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }
}

/**
 * Flattens a row into the map the edit page receives as its bill when no raw detail map is
 * available; approval becomes a nested map of status and recheck.
 */
private fun DailyItemData.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "billId" to billId,
        "itemName" to itemName,
        "moneyStr" to moneyStr,
        "saleStatus" to saleStatus,
        "bookkeeper" to bookkeeper,
        "date" to date,
        "createTime" to createTime,
        "createDate" to createDate,
        "updateTime" to updateTime,
        "remarks" to remarks,
        "overview" to overview,
        "refund" to refund,
        "refundId" to refundId,
        "approval" to approval.toRouteMap(),
        "imgList" to imgList,
        "click" to click,
        "closed" to closed
    )
}

private fun ApprovalInfo.toRouteMap(): Map<String, Any?> = mapOf("status" to status, "recheck" to recheck)

private fun Long?.orZero(): Long = this ?: 0L

/**
 * Strings pass through, null gives the default, and anything else is converted with toString.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) { is String -> this; null -> defaultValue; else -> toString() }
