/*
 * Drives the home daily-bill screen: a pull-to-refresh list whose header holds a board, period
 * summaries, statistics and a filter, followed by bill rows paged through the state's smooth list.
 * The screen's mutable data lives in a DailyPageState. loadFirstPage fills page one and the
 * statistics, requestDailyPage serves the later pages, and onDailyPageLoaded copies the loaded
 * rows back into the state. Parameter signals and EventUtil events (reset, reload, refresh, bill
 * add/update/delete, board refresh, route-finished) lead either into these loaders or into
 * in-place list edits that re-sort the rows and refetch the statistics. A load generation counter
 * and the loaded book id are captured before each fetch and checked again after it, so a result
 * from a superseded load or from another book is dropped.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.DailyBillMutationType
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.book.services.getDailyBillRefreshService
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import cn.valrorio.book.services.DailySectionData
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.MoneyInfo
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import java.util.Calendar
import cn.valrorio.book.services.DailyBillListResult
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val DAILY_GO_TOP_THRESHOLD = 100

/**
 * 分页加载时每页的条数。
 */
private const val DAILY_PAGE_SIZE = 10

/**
 * remember keeps one state per call site across recompositions. A caller that creates the state
 * higher up keeps the rows, the scroll position and the load flags while DailyPage itself leaves
 * composition and comes back.
 */
@Composable
fun rememberDailyPageState(): DailyPageState = remember { DailyPageState() }

/**
 * 首页账单页。
 *
 * 负责首屏加载、分页、刷新以及页面栏可见/下拉状态的回传。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DailyPage(
    bookId: Long = 0L,
    multiPane: Boolean = false,
    qFormatStatus: Boolean? = null,
    safeAreaBottom: Float = 0f,
    itemReturnShakeSignal: Long = 0L,
    cashbookHomeReloadSignal: Long = 0L,
    scrollToTopSignal: Long = 0L,
    pcOnlineStatus: Boolean = false,
    state: DailyPageState = rememberDailyPageState(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onPageBarVisibleChange: (Boolean) -> Unit = {},
    onPageBarPullingChange: (Boolean) -> Unit = {},
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    val logger = remember { Logger("DailyPage") }
    // Coroutines that the helpers launch on this scope are cancelled when DailyPage leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The listeners below are registered once per bookId. Reading multiPane through this state
    // gives them the latest value without registering them again.
    val multiPaneState = rememberUpdatedState(multiPane)
    val context = LocalContext.current
    // 按视口比例预取列表项。
    val lazyLayoutCacheWindow = remember { LazyLayoutCacheWindow(1.5f, 1f) }
    // The initial index and offset come from the state. The dispose block saves them there, so
    // coming back to the page restores the scroll position.
    val listState = rememberLazyListState(
        cacheWindow = lazyLayoutCacheWindow,
        initialFirstVisibleItemIndex = state.firstVisibleItemIndex,
        initialFirstVisibleItemScrollOffset = state.firstVisibleItemScrollOffset
    )
    // Computed once on first composition and reused on every recomposition after that.
    val dailyDateInfo = remember { buildDailyDateInfo() }
    // derivedStateOf recomposes readers only when the boolean flips, not on every change of the
    // scroll offset.
    val showBackToTop = remember { derivedStateOf { isScrolledPastThreshold(listState) } }

    // Runs when the page leaves or bookId changes. Bumping the generation makes in-flight
    // first-page and next-page results fail their checks. Clearing loading and refreshing lets the
    // next entry start a load. The scroll position is stored, and smoothList is seeded from the
    // current dailyList.
    DisposableEffect(bookId) {
        onDispose {
            state.loadGeneration += 1L
            state.refreshing = false
            state.loading = false
            state.firstVisibleItemIndex = listState.firstVisibleItemIndex
            state.firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
            state.smoothList.restoreCached(state.dailyList)
        }
    }

    LaunchedEffect(scrollToTopSignal) {
        // Zero means no request. Keeping the last handled value in the state stops a signal that
        // has already been served from scrolling again when the page re-enters composition with
        // the same value.
        if (scrollToTopSignal > 0L && state.lastScrollToTopSignal != scrollToTopSignal) {
            state.lastScrollToTopSignal = scrollToTopSignal
            scrollToTop(scope = scope, listState = listState, smooth = true)
        }
    }

    // The tick copied here feeds the active condition of each row. While a shake is running the
    // incoming value is not copied, so the row keeps the tick it is consuming.
    LaunchedEffect(itemReturnShakeSignal) {
        // 多栏模式下收到返回信号时清除导航选中态。
        if (multiPane && itemReturnShakeSignal > 0L) {
            state.navigationPressedKey = ""
        }
        // 回弹动画未在运行时才更新 tick。
        if (!state.returnShakeRunning) {
            state.itemReturnShakeTick = itemReturnShakeSignal
        }
    }

    // Leaving multi-pane mode clears the highlighted row. This matches the route-finished
    // listener, which keeps the highlight only in multi-pane mode.
    LaunchedEffect(multiPane) {
        if (!multiPane) {
            state.navigationPressedKey = ""
        }
    }

    LaunchedEffect(context) {
        preloadDailyItemResources(context)
    }

    // Main load path per bookId. The sticky reload is consumed first so it is not replayed later,
    // and queued bill edits are applied before anything is decided. Example: bookId 0 with current
    // book 7 and loadedBookId 7 counts as unchanged. If page one already loaded, nothing is
    // fetched unless a sticky reload was waiting.
    LaunchedEffect(bookId) {
        val reuseStickyReload = EventUtil.consumeSticky("book.daily.reload") != null
        applyPendingBillMutations(state, bookId, scope, logger)
        // A bookId of zero or less means the book currently selected in the manager service.
        val pageBookId = if (bookId > 0L) bookId else getBookManagerService().getCurrentBookId()
        val bookIdChanged = state.loadedBookId != pageBookId
        // For a new book the generation bump invalidates older fetches, and both lists are emptied
        // so rows from the previous book are not shown during the load.
        if (bookIdChanged) {
            state.loadGeneration += 1L
            state.loadedBookId = pageBookId
            state.firstPageLoadedSuccessfully = false
            state.refreshing = false
            state.loading = false
            state.smoothList.restoreCached(emptyList())
            state.replaceDailyList(emptyList())
        }
        if (state.initialized && !bookIdChanged && state.firstPageLoadedSuccessfully) {
            if (reuseStickyReload) {
                // 首页已加载过，仅在收到 sticky 刷新信号时重新拉取数据。
                state.lastHomeReloadSignal = cashbookHomeReloadSignal
                onReloadData(scope, listState, state, bookId, logger)
            }
            return@LaunchedEffect
        }
        // Recording the current home reload signal here keeps the reload effect below from loading
        // a second time for the same value.
        state.initialized = true
        state.lastHomeReloadSignal = cashbookHomeReloadSignal
        loadFirstPage(state, bookId, scope, logger)
    }

    LaunchedEffect(cashbookHomeReloadSignal) {
        // Works only after the first load path has run. The value is deduplicated against
        // lastHomeReloadSignal, which the bookId effect also sets, so a signal already present at
        // entry does not trigger a duplicate load.
        if (cashbookHomeReloadSignal > 0L && state.initialized && state.lastHomeReloadSignal != cashbookHomeReloadSignal) {
            state.lastHomeReloadSignal = cashbookHomeReloadSignal
            loadFirstPage(state, bookId, scope, logger, mode = "none")
        }
    }

    LaunchedEffect(listState) {
        // 页面栏可见性由当前列表的首个可见项及其偏移决定。
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                val viewportHeight = listState.layoutInfo.viewportSize.height
                // Emissions whose index is past the row count are ignored, and the last reported
                // visibility stays as it was.
                if (index > state.dailyList.size) {
                    return@collect
                }
                // The bar shows only at the top of the list, within 15% of the viewport height.
                // For a 2000 px viewport, index 0 with offset 300 reports true and offset 301
                // reports false.
                onPageBarVisibleChange(index == 0 && offset <= viewportHeight * 0.15f)
            }
    }

    DisposableEffect(bookId) {
        // Menu commands apply only in multi-pane mode and only while the page scope is still
        // active. Any value other than "refresh" is ignored.
        val menuListenerId = EventUtil.on("book.daily.menu") { value ->
            if (!multiPaneState.value) {
                return@on
            }
            if (!scope.isActive) {
                return@on
            }
            if (value?.toString() == "refresh") {
                scope.launch {
                    onReloadData(scope, listState, state, bookId, logger)
                }
            }
        }
        // Unregisters by id, so a listener registered for a later bookId stays in place.
        onDispose {
            EventUtil.off("book.daily.menu", menuListenerId)
        }
    }

    DisposableEffect(bookId) {
        // The multi-pane state is passed in as the navigation-visibility flag used by the
        // route-finished listener.
        dailyEventsEffect(state, scope, listState, bookId, logger, multiPaneState)
    }

    DisposableEffect(bookId) {
        // Passes this DisposableEffectScope so the helper can build the onDispose result itself.
        boardRefreshEffect(state, bookId, scope, listState, this)
    }

    Refresher(
        refreshing = state.refreshing,
        onRefresh = {
            if (state.loading) {
                state.refreshing = false
            } else {
                refreshingFirstPage(state, bookId, scope, logger)
            }
        },
        onPullingChange = { pulling ->
            onPageBarPullingChange(pulling)
            if (!pulling) {
                // When the pull ends the bar is hidden. The scroll collector shows it again on the
                // next scroll change near the top.
                onPageBarVisibleChange(false)
            }
        },
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(if (state.dailyList.isNotEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0))
    ) {
        // The BoxScope here lets the back-to-top button be aligned over the list.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The header items have fixed keys, and rows follow them. Page 1 is supplied by
            // loadFirstPage through smoothList.initialize. requestPage serves pages 2 and later,
            // and onPageLoaded mirrors the accumulated rows into dailyList.
            SmoothPagedList(
                dataSource = state.smoothList,
                requestPage = { page -> requestDailyPage(state, logger, page) },
                modifier = Modifier.fillMaxSize(),
                state = listState,
                skeletonType = SmoothPagedListSkeletonType.DAILY,
                noMoreText = listOf(
                    "正在拼命拉取...",
                    "-- 没有更多了 以上是日期范围内的所有账单 --",
                ),
                onPageLoaded = { page, result -> onDailyPageLoaded(state, page, result) },
                headerContent = {
                    item(key = "daily_book_board") {
                        BookBoard(state = state.boardState, onNavigate = onNavigate)
                    }
                    item(key = "daily_summary") {
                        DailySummaryList(dailyDateInfo, state.statisticsData) { type ->
                            onSummaryClick(state, onNavigate, scope, type)
                        }
                    }
                    item(key = "daily_statistics") {
                        // The date range comes from the shared bill service parameters, which the
                        // filter and a reset also change.
                        DailyStat(
                            bookId = bookId,
                            loading = state.loading,
                            startDate = bookDailyBillService.dailyParams.startDate,
                            endDate = bookDailyBillService.dailyParams.endDate,
                            statisticsData = state.statisticsData,
                            onNavigate = onNavigate
                        )
                    }
                    item(key = "daily_filter") {
                        // The filter passes values that may be null, while this page's onNavigate
                        // takes non-null values. Null entries are dropped, so {"a" to 1, "b" to
                        // null} becomes {"a" to 1}.
                        DailyFilter(
                            refreshSignal = state.filterRefreshSignal,
                            onNavigate = { url, params -> onNavigate(url, params.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()) },
                            onShowDatePickerBoth = onShowDatePickerBoth,
                            onHideDatePickerBoth = onHideDatePickerBoth,
                            onShowLabelPicker = onShowLabelPicker
                        )
                    }
                },
                emptyContent = {
                    DailyEmptyState(
                        loading = state.loading,
                        searching = state.searching,
                        onTutorials = { onTutorials(state, onNavigate) }
                    )
                },
                itemContentType = { "daily_bill_item" }
            ) { _, item ->
                val itemShakeKey = item.dailyShakeKey(bookId)
                // The shake key joins book id and bill id, so the pressed highlight and the
                // pending shake both follow a bill by identity. Dates are shown on rows only when
                // the filter date type is "创建日期".
                DailyShakeItem(
                    item = item,
                    qFormatStatus = qFormatStatus,
                    shakeKey = itemShakeKey,
                    showDate = bookDailyBillService.dailyParams.dateType == "创建日期",
                    navigationPressed = state.navigationPressedKey == itemShakeKey,
                    itemReturnShakeTick = state.itemReturnShakeTick,
                    // 返回页面时，只让待抖动且尚未消费本次 tick 的条目抖动一次。
                    active = state.pendingShakeKey == itemShakeKey && state.itemReturnShakeTick > 0L &&
                        state.consumedReturnShakeTick != state.itemReturnShakeTick &&
                        !state.returnShakeRunning,
                    onShakeStart = {
                        state.returnShakeRunning = true
                        state.consumedReturnShakeTick = state.itemReturnShakeTick
                    },
                    onShakeEnd = {
                        state.returnShakeRunning = false
                        if (state.pendingShakeKey == itemShakeKey) {
                            // The pending key is cleared only if it still points at this row, so a
                            // newer target set during the shake survives.
                            state.pendingShakeKey = ""
                        }
                    },
                    onItemClick = { onBillClick(state, bookId, scope, onNavigate, logger, item) }
                )
            }
            // The bottom offset adds 80dp to the safe area, so the button sits above the floating bar.
            AnimatedVisibility(
                visible = showBackToTop.value,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = safeAreaBottom.dp + 80.dp),
                enter = fadeIn(tween(180)),
                exit = fadeOut(tween(180)),
            ) {
                // Tapping scrolls back to the top with an animation.
                scrollToTopButton(scope, listState)
            }
        }
    }
}

internal fun DailyPage_onFilterChanged(filter: String, filterVal: Map<*, *>) {
}
internal fun DailyPage_onCheckedChange(flag: Boolean) {
}
internal fun DailyPage_onExpandChange(flag: Boolean) {
}
internal fun isScrolledPastThreshold(listState: LazyListState): Boolean {
    // True once the list has moved past the first item or scrolled at least 100 px into it. Index
    // 0 with offset 99 gives false, and index 1 with offset 0 gives true.
    return listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100
}
internal fun DailyPage_onDatePicked(config: DatePickerBothConfig) {
}
internal fun DailyPage_onDatePickerDismissed() {
}
internal fun DailyPage_onLabelPicked(options: LabelPickerOptions) {
}
/**
 * Stores the statistics for this screen and copies the totals and the year, last-month, month,
 * week and today figures into the dailyData of the book that bookManagerService.getBook() returns,
 * so other readers of that object see the same numbers.
 */
private fun applyStatistics(state: DailyPageState, data: DailyStatisticsData) {
    state.statisticsData = data
    //更新首页统计数据
    val dailyData = bookManagerService.getBook().dailyData
    dailyData.allCost = data.allCost
    dailyData.allSale = data.allSale
    dailyData.earnings = data.earnings
    dailyData.count = data.count
    dailyData.allApproval = data.allApproval
    // Year
    dailyData.yearCost = data.year.allCost
    dailyData.yearSale = data.year.allSale
    dailyData.yearEarnings = data.year.earnings
    // Last month
    dailyData.lastMonthCost = data.lastMonth.allCost
    dailyData.lastMonthSale = data.lastMonth.allSale
    dailyData.lastMonthEarnings = data.lastMonth.earnings
    // Month
    dailyData.monthCost = data.month.allCost
    dailyData.monthSale = data.month.allSale
    dailyData.monthEarnings = data.month.earnings
    // Week
    dailyData.weekCost = data.week.allCost
    dailyData.weekSale = data.week.allSale
    dailyData.weekEarnings = data.week.earnings
    // Today
    dailyData.todayCost = data.today.allCost
    dailyData.todaySale = data.today.allSale
    dailyData.todayEarnings = data.today.earnings
}
private fun refreshStatisticsOnly(
    scope: CoroutineScope,
    logger: Logger,
    state: DailyPageState
) {
    // Fetches the statistics on the IO dispatcher and applies them back on the scope's dispatcher.
    // On failure the error is logged and the old statistics stay.
    scope.launch {
        try {
            val data = withContext(Dispatchers.IO) {
                bookDailyBillService.getDailyStatistics()
            }
            applyStatistics(state, data)
        } catch (e: Exception) {
            logger.error("[DailyPage] refreshStatisticsOnly error", e.message)
        }
    }
}
//滚动到顶部
private fun scrollToTop(
    scope: CoroutineScope,
    listState: LazyListState,
    smooth: Boolean = true
) {
    // Any exception thrown by the scroll is caught and dropped, including cancellation when
    // another scroll interrupts the animation.
    scope.launch {
        runCatching {
            if (smooth) {
                listState.animateScrollToItem(0)
            } else {
                listState.scrollToItem(0)
            }
        }
    }
}
internal fun applyBoardEvent(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    listState: LazyListState,
    payload: Any?
) {
    // The board helper checks the payload against this page's book id. Only a result equal to
    // true, meaning the payload was applied, jumps the list to the top without animation.
    val applied = applyBookBoardRefreshPayload(
        state = state.boardState,
        payload = payload,
        expectedBookId = bookId
    )
    if (applied == true) {
        scrollToTop(scope, listState, false)
    }
}
internal fun boardRefreshEffect(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    listState: LazyListState,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    // Live board events arrive through this listener. A sticky value already waiting is consumed
    // and applied once, right after registration.
    val boardRefreshId = EventUtil.on("book.board.refresh") { payload ->
        applyBoardEvent(state = state, bookId = bookId, scope = scope, listState = listState, payload = payload)
    }
    val latest = EventUtil.consumeSticky("book.board.refresh")
    if (latest != null) {
        applyBoardEvent(state = state, bookId = bookId, scope = scope, listState = listState, payload = latest)
    }

    return disposableEffectScope.onDispose {
        EventUtil.off("book.board.refresh", boardRefreshId)
    }
}
/**
 * mode "refreshing" drives the pull indicator, "loading" shows the global loading overlay for up
 * to 5000 ms, and "none" shows neither. Each call captures a new generation and a book id, and
 * applies results only while both still match.
 */
private fun loadFirstPage(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
    mode: String = "none"
) {
    // While a load or refresh is running, the call is dropped. A refresh-mode call also clears
    // refreshing so the pull indicator does not stay up.
    if (state.loading || state.refreshing) {
        if (mode == "refreshing") {
            state.refreshing = false
        }
        return
    }

    state.firstPageLoadedSuccessfully = false
    // The smooth list is reset to its first-page state before the fetch, so paging cannot run
    // against the old rows.
    state.smoothList.beginFirstPage()
    state.loadGeneration += 1
    val generation = state.loadGeneration
    // The fallback to the current book matches the bookId effect's choice of loadedBookId, so the
    // check below compares the same ids.
    val requestBookId = bookId.takeIf { it > 0L } ?: bookManagerService.getCurrentBookId()
    state.loading = true
    if (mode == "refreshing") {
        state.refreshing = true
    }
    scope.launch {
        if (mode == "loading") {
            Uni.showLoading(timeout = 5000L)
        }
        try {
            // The search flag is read before the fetch, so it describes the parameters this
            // request used.
            val isSearching = bookDailyBillService.dailyParams.searchVal.trim().isNotEmpty()
            val result = withContext(Dispatchers.IO) { bookDailyBillService.getDailyList(1, DAILY_PAGE_SIZE) }
            // A failed, superseded or other-book result changes nothing. The finally block still
            // clears the flags for the current generation.
            if (result.success && state.loadGeneration == generation && state.loadedBookId == requestBookId) {
                state.searching = isSearching
                // The smooth list is initialized first. dailyList is then replaced without writing
                // back, since the smooth list already holds these rows.
                state.smoothList.initialize(result.toSmoothPagedListPage())
                state.replaceDailyList(result.list, synchronizeSmoothList = false)
                state.firstPageLoadedSuccessfully = true
                // The pull indicator ends as soon as the rows are shown, before the separate
                // statistics fetch finishes.
                state.refreshing = false

                val statistics = withContext(Dispatchers.IO) {
                    bookDailyBillService.getDailyStatistics()
                }
                // Checked again because a reload or book switch may have bumped the generation
                // while the statistics were being fetched.
                if (state.loadGeneration == generation && state.loadedBookId == requestBookId) {
                    applyStatistics(state, statistics)
                }
            }
        } catch (e: Exception) {
            logger.error("[DailyPage] loadFirstPage error", e.message)
        } finally {
            // Only the generation that is still current clears the flags. If load 4 finishes after
            // load 5 has started, load 4 leaves loading set for load 5.
            if (state.loadGeneration == generation) {
                state.refreshing = false
                state.loading = false
            }
            if (mode == "loading") {
                Uni.hideLoading()
            }
        }
    }
}

/**
 * Rows requested per call for pages 2 and later.
 */
private const val DailyPageSize = 10

// Returns null when the first page is not loaded yet, the result is stale or the request failed.
internal suspend fun requestDailyPage(
    state: DailyPageState,
    logger: Logger,
    pageIndex: Int,
): SmoothPagedListPage<DailyItemData>? {
    // Page 1 always comes from loadFirstPage. Later pages wait until that load has succeeded.
    if (!state.firstPageLoadedSuccessfully || pageIndex <= 1) {
        return null
    }
    // The generation and book are captured before the fetch. A reload or book switch while it runs
    // makes the result null.
    val requestGeneration = state.loadGeneration
    val requestBookId = state.loadedBookId
    return try {
        val result = withContext(Dispatchers.IO) {
            getBookDailyBillService().getDailyList(pageIndex, DailyPageSize)
        }
        if (state.loadGeneration != requestGeneration || state.loadedBookId != requestBookId) {
            null
        } else if (!result.success || (result.list.isEmpty() && !result.lastPage)) {
            null
        } else {
            result.toSmoothPagedListPage()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch so that cancelling the caller still
        // stops the paging coroutine.
        throw e
    } catch (e: Exception) {
        logger.error("[DailyPage] requestPage page=$pageIndex error", e.message)
        null
    }
}

internal fun onDailyPageLoaded(
    state: DailyPageState,
    pageIndex: Int,
    page: SmoothPagedListPage<DailyItemData>,
) {
    // dailyList is rebuilt from every item the smooth list now holds. Writing back is skipped
    // because the smooth list is already the source.
    state.replaceDailyList(state.smoothList.loadedItems(), synchronizeSmoothList = false)
}

private fun refreshCurrent(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
) {
    // Also skips while the smooth list itself is loading a page, so a full reload does not race a
    // page append.
    if (state.loading || state.refreshing || state.smoothList.loading) return
    loadFirstPage(state, bookId, scope, logger, "none")
}

private fun onResetData(
    state: DailyPageState,
    scope: CoroutineScope,
    listState: LazyListState,
    bookId: Long,
    logger: Logger,
) {
    scrollToTop(scope, listState, true)
    getBookDailyBillService().resetDailyParams()
    // Bumping the signal tells DailyFilter to re-read the parameters that were just reset.
    state.filterRefreshSignal += 1
    loadFirstPage(state, bookId, scope, logger, "none")
}

private fun onReloadData(
    scope: CoroutineScope,
    listState: LazyListState,
    state: DailyPageState,
    bookId: Long,
    logger: Logger,
) {
    scrollToTop(scope, listState, true)
    loadFirstPage(state, bookId, scope, logger, "none")
}

private fun onDeleteBill(
    state: DailyPageState,
    scope: CoroutineScope,
    logger: Logger,
    billId: Long,
) {
    // Ids are compared as numbers here, so a row id "012" matches billId 12. Ids of zero or less
    // are ignored.
    if (billId <= 0L) return
    val nextList = state.dailyList.filterNot { item ->
        item.billId.toLongOrNull() == billId
    }
    // The list is updated locally with no refetch, and only the statistics are refreshed.
    state.replaceDailyList(nextList)
    refreshStatisticsOnly(scope, logger, state)
}

private fun onAddBill(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
    data: DailyItemData,
) {
    // An id that does not parse as a positive number ends the call. Rows are then matched by the
    // exact id string.
    val billId = data.billId.toLongOrNull() ?: return
    if (billId <= 0L) return
    val oldItem = state.dailyList.firstOrNull { it.billId == data.billId }
    // A bill already present is replaced and keeps its click flag. A new bill is appended, and the
    // whole list is re-sorted.
    val nextList = state.dailyList.filterNot { it.billId == data.billId } +
        data.copy(
            click = oldItem?.click ?: false,
        )
    state.replaceDailyList(sortDailyListForBillChange(nextList))
    // A newly added bill becomes the shake target. The counters are reset so the next return
    // signal is unconsumed and shakes it once.
    if (oldItem == null) {
        state.itemReturnShakeTick = 0L
        state.consumedReturnShakeTick = 0L
        state.returnShakeRunning = false
        state.pendingShakeKey = data.dailyShakeKey(bookId)
    }
    refreshStatisticsOnly(scope, logger, state)
}

private fun onUpdateBill(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
    data: DailyItemData,
) {
    val billId = data.billId.toLongOrNull() ?: return
    if (billId <= 0L) return
    val index = state.dailyList.indexOfFirst { it.billId == data.billId }
    // An edit to a bill that is not in the loaded rows falls back to reloading page one, unless a
    // load is already running.
    if (index < 0) {
        refreshCurrent(state, bookId, scope, logger)
        return
    }
    val nextList = state.dailyList.toMutableList()
    // The click flag of the existing row is kept, and the list is re-sorted because the edit may
    // change the bill's dates.
    nextList[index] = data.copy(
        click = state.dailyList[index].click,
    )
    state.replaceDailyList(sortDailyListForBillChange(nextList))
    refreshStatisticsOnly(scope, logger, state)
}

private fun applyPendingBillMutations(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
) {
    // Edits queued in the refresh service are drained and applied in queue order. Add or update
    // payloads that cannot become a DailyItemData are skipped.
    val mutations = getDailyBillRefreshService().consumePendingMutations()
    mutations.forEach { mutation ->
        when (mutation.type) {
            DailyBillMutationType.ADD -> mutation.bill.toDailyItemOrNull()?.let {
                onAddBill(state, bookId, scope, logger, it)
            }
            DailyBillMutationType.UPDATE -> mutation.bill.toDailyItemOrNull()?.let {
                onUpdateBill(state, bookId, scope, logger, it)
            }
            DailyBillMutationType.DELETE -> onDeleteBill(state, scope, logger, mutation.billId)
        }
    }
}

internal fun onTutorials(
    state: DailyPageState,
    navigateTo: (String, Map<String, Any>) -> Unit,
) {
    // No tutorial navigation while searching. The empty state also hides the link in that case.
    if (state.searching) return
    navigateTo("pages/user/course/course/course", emptyMap())
}

private fun onSummaryClick(
    state: DailyPageState,
    navigateTo: (String, Map<String, Any>) -> Unit,
    scope: CoroutineScope,
    type: String,
) {
    // A 200 ms lock drops repeated taps. Taps at 0 ms and 150 ms navigate once, and a tap at 250
    // ms navigates again.
    if (state.summaryNavigateLock) return
    state.summaryNavigateLock = true
    navigateTo("pages/book/daily/bills/bills", mapOf("type" to type))
    scope.launch {
        delay(200)
        state.summaryNavigateLock = false
    }
}

private fun onBillClick(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    navigateTo: (String, Map<String, Any>) -> Unit,
    logger: Logger,
    data: DailyItemData,
) {
    // A nonzero request id means a navigation is still in flight, so further taps are ignored. The
    // route-finished listener or the failure path below sets it back to zero.
    if (state.navigationTransitionRequestId != 0L) return
    state.itemReturnShakeTick = 0L
    state.consumedReturnShakeTick = 0L
    state.returnShakeRunning = false
    state.pendingShakeKey = data.dailyShakeKey(bookId)
    // nanoTime gives the request an id that travels as a route parameter and is matched by the
    // route-finished listener.
    val requestId = System.nanoTime()
    state.navigationPressedKey = data.dailyShakeKey(bookId)
    state.navigationTransitionRequestId = requestId
    // For a refund row the detail of the refund id is fetched, and the editor opens with that bill
    // or, if the result has no bill, with the tapped row.
    if (data.refund == 1 && data.refundId > 0) {
        scope.launch {
            Uni.showLoading(timeout = 5000L)
            try {
                val result = withContext(Dispatchers.IO) {
                    getBookDailyBillService().getDailyDetail(data.refundId.toLong())
                }
                openDailyCreatePage(navigateTo, result.bill ?: data, requestId)
            } catch (e: Exception) {
                logger.error("[DailyPage] get refund detail error", e.message)
                // On failure the highlight and request id are cleared only if no newer request has
                // replaced them.
                if (state.navigationTransitionRequestId == requestId) {
                    state.navigationPressedKey = ""
                    state.navigationTransitionRequestId = 0L
                }
            } finally {
                Uni.hideLoading()
            }
        }
        return
    }
    openDailyCreatePage(navigateTo, data, requestId)
}

private fun openDailyCreatePage(
    navigateTo: (String, Map<String, Any>) -> Unit,
    data: DailyItemData,
    transitionRequestId: Long,
) {
    // The current filter date range is passed to the editor together with the bill as a route map.
    val params = getBookDailyBillService().dailyParams
    navigateTo(
        "pages/book/daily/create/create",
        mapOf(
            "title" to "修改账单",
            "from" to "日常",
            "goHome" to false,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "bill" to data.toRouteMap(),
            "billId" to data.billId,
            "__routeTransitionRequestId" to transitionRequestId,
        ),
    )
}

internal fun DisposableEffectScope.dailyEventsEffect(
    state: DailyPageState,
    scope: CoroutineScope,
    listState: LazyListState,
    bookId: Long,
    logger: Logger,
    navigationVisibleState: State<Boolean>,
): DisposableEffectResult {
    // The three bill events below all drain the same mutation queue. Their payloads are not read.
    val resetListenerId = EventUtil.on("book.daily.reset") {
        onResetData(state, scope, listState, bookId, logger)
    }
    val reloadListenerId = EventUtil.on("book.daily.reload") {
        onReloadData(scope, listState, state, bookId, logger)
    }
    val refreshListenerId = EventUtil.on("book.daily.refresh") {
        refreshCurrent(state, bookId, scope, logger)
    }
    val billAddListenerId = EventUtil.on("book.daily.bill.add") {
        applyPendingBillMutations(state, bookId, scope, logger)
    }
    val billUptListenerId = EventUtil.on("book.daily.bill.upt") {
        applyPendingBillMutations(state, bookId, scope, logger)
    }
    val billDelListenerId = EventUtil.on("book.daily.bill.del") {
        applyPendingBillMutations(state, bookId, scope, logger)
    }
    // Only a transition that carries this page's pending request id matches. Zero, a missing id or
    // an unparseable id is ignored. When navigationVisibleState is false the highlight is removed,
    // and the request id is always cleared.
    val routeFinishedListenerId = EventUtil.on("main.routeTransition.finished") {
        val payload = it.asEventMap()
        val requestId = payload["__routeTransitionRequestId"].asLong()
        if (requestId != 0L && requestId == state.navigationTransitionRequestId) {
            if (!navigationVisibleState.value) {
                state.navigationPressedKey = ""
            }
            state.navigationTransitionRequestId = 0L
        }
    }
    // Each of the seven listeners is removed by its own id.
    return onDispose {
        EventUtil.off("book.daily.reset", resetListenerId)
        EventUtil.off("book.daily.reload", reloadListenerId)
        EventUtil.off("book.daily.refresh", refreshListenerId)
        EventUtil.off("book.daily.bill.add", billAddListenerId)
        EventUtil.off("book.daily.bill.upt", billUptListenerId)
        EventUtil.off("book.daily.bill.del", billDelListenerId)
        EventUtil.off("main.routeTransition.finished", routeFinishedListenerId)
    }
}

private fun refreshingFirstPage(
    state: DailyPageState,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
) {
    // Refresh mode shows the pull indicator while page one reloads.
    loadFirstPage(state, bookId, scope, logger, "refreshing")
}

private fun onSwitchChanged(
    setStatus: (Boolean) -> Unit,
    setVisible: (Boolean) -> Unit,
    checked: Boolean,
) {
    // The status always follows checked. Visibility is forced on when checked and is left as it is
    // when unchecked.
    setStatus(checked)
    if (checked) {
        setVisible(true)
    }
}

// Round button that scrolls the list back to the top when tapped.
@Composable
internal fun AnimatedVisibilityScope.scrollToTopButton(
    scope: CoroutineScope,
    state: LazyListState
) {
    // A corner radius of 45 dp on a 45 dp box exceeds half the side, so the button is drawn as a
    // circle.
    val modifier = Modifier
        .size(45.dp)
        .clip(RoundedCornerShape(45.dp))
        .clickable { scrollToTop(scope, state, true) }
    Image(
        painter = painterResource(id = R.drawable.totop),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

internal fun onBillItemClick(
    data: DailyItemData,
    state: DailyPageState,
    billId: Long,
    scope: CoroutineScope,
    onBillAction: (String, Map<String, Any?>) -> Unit,
    logger: Logger
) {
    onBillClick(state, billId, scope, onBillAction, logger, data)
}

@Composable
private fun DailySummaryList(
    info: DailyDateInfo,
    data: DailyStatisticsData,
    onSummaryClick: (String) -> Unit
) {
    // Each row's title also serves as the type sent to the bills page when that row is tapped.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DailySummaryItem("今年", info.year, data.year) { onSummaryClick("今年") }
        DailySummaryDivider()
        DailySummaryItem("上月", info.lastMonth, data.lastMonth) { onSummaryClick("上月") }
        DailySummaryDivider()
        DailySummaryItem("本月", info.month, data.month) { onSummaryClick("本月") }
        DailySummaryDivider()
        DailySummaryItem("今日", info.today, data.today) { onSummaryClick("今日") }
    }
}

// Summary row: title and subtitle, the sale and cost totals, and the balance with an arrow icon.
@Composable
private fun DailySummaryItem(
    title: String,
    sub: String,
    section: DailySectionData,
    onClick: () -> Unit
) {
    // Fixed 46 dp rows, with the whole row tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 45 dp title column keeps the money columns aligned across the rows.
        Column(
            modifier = Modifier.width(45.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            DailyFastText(title, 15f, colorResource(R.color.color_272727), bold = true)
            DailyFastText(
                sub,
                10f,
                colorResource(R.color.color_8B8B8B),
                Modifier.padding(top = 2.dp)
            )
        }

        // 总收入、支出部分 (权重1)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            DailySummaryMoneyRow("总收入", section.allSale, Color(0xFFC40000))
            DailySummaryMoneyRow("总支出", section.allCost, Color(0xFF279F45), Modifier.padding(top = 2.dp))
        }

        // 结余部分 (固定在右侧)
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // A zero balance is grey, a negative one uses the cost color and a positive one
                // uses the sale color.
                val balanceColor = when {
                    section.earnings.value == 0.0 -> colorResource(R.color.color_8B8B8B)
                    section.earnings.value < 0.0 -> Color(0xFF279F45)
                    else -> Color(0xFFC40000)
                }
                // A blank formatted balance is shown as "0".
                DailyFastText(
                    section.earnings.name.ifBlank { "0" },
                    15f,
                    balanceColor,
                    bold = true
                )
                DailyFastText(
                    "结余(元)",
                    10f,
                    colorResource(R.color.color_606060),
                    Modifier.padding(top = 2.dp)
                )
            }
            Icon(
                "\ueac3",
                13f,
                colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 10.dp)
            )
        }
    }
}

// Daily summary composables: a money row with a label and value, and a thin divider line.
@Composable
private fun DailySummaryMoneyRow(
    label: String,
    money: MoneyInfo,
    activeColor: Color,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DailyFastText(
            text = label,
            fontSize = 11f,
            color = colorResource(R.color.color_8B8B8B)
        )
        // A zero amount is greyed instead of using the active color.
        DailyFastText(
            text = money.name.ifBlank { "0" },
            fontSize = 13f,
            color = if (money.value == 0.0) colorResource(R.color.color_8B8B8B) else activeColor,
            modifier = Modifier.padding(start = 6.dp),
            bold = true
        )
    }
}

@Composable
private fun DailySummaryDivider() {
    // The 60 dp start inset equals the row's 15 dp start padding plus the 45 dp title column, so
    // the line begins under the money columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}

// This excerpt of the daily page holds the placeholder shown when there are no
// daily records, the shake-wrapped daily item, and a helper that builds the
// date strings used by the page.

@Composable
private fun DailyEmptyState(
    loading: Boolean,
    searching: Boolean,
    onTutorials: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While loading, the animated image takes the place of the empty message.
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(width = 90.dp, height = 60.dp),
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "暂无日常记账",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
            // While searching, the tutorial link is hidden and only the empty message shows.
            if (!searching) {
                Row(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .clickable { onTutorials() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = "点击查看使用教程",
                        color = Color(0xFFC40000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        textAlign = TextAlign.Center,
                    )
                    Icon(
                        symbol = "\ueac3",
                        iconSize = 10f,
                        iconColor = Color(0xFFC40000),
                        modifier = Modifier.padding(start = 2.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun DailyShakeItem(
    item: DailyItemData,
    qFormatStatus: Boolean?,
    shakeKey: String,
    showDate: Boolean,
    navigationPressed: Boolean,
    itemReturnShakeTick: Long,
    active: Boolean,
    onShakeStart: () -> Unit,
    onShakeEnd: () -> Unit,
    onItemClick: () -> Unit,
) {
    // The shake wrapper receives the key, the tick and the active flag. The row is highlighted
    // while its navigation is pending, and the row's click argument is ignored.
    HomeReturnShakeItem(
        dedupeKey = shakeKey,
        itemReturnShakeTick = itemReturnShakeTick,
        active = active,
        onShakeStart = onShakeStart,
        onShakeEnd = onShakeEnd,
    ) {
        DailyItem(
            item = item,
            qFormatStatus = qFormatStatus,
            showDate = showDate,
            pressed = navigationPressed,
            onItemClick = { _ -> onItemClick() },
        )
    }
}

private fun buildDailyDateInfo(): DailyDateInfo {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH) + 1
    val day = calendar.get(Calendar.DAY_OF_MONTH)

    val calculatedCalendar = Calendar.getInstance()
    // Subtracting one month also rolls the year back, so January 2024 gives a last month of
    // "2023-12".
    calculatedCalendar.add(Calendar.MONTH, -1)
    val calculatedYear = calculatedCalendar.get(Calendar.YEAR)
    val calculatedMonth = calculatedCalendar.get(Calendar.MONTH) + 1

    // Month values are zero-padded, so March 5, 2024 gives month "2024-03", lastMonth "2024-02"
    // and today "03-05".
    return DailyDateInfo(
        year = year.toString(),
        lastMonth = String.format("%04d-%02d", calculatedYear, calculatedMonth),
        month = String.format("%04d-%02d", year, month),
        today = String.format("%02d-%02d", month, day),
    )
}

// Newest first: by bill date (or create date), then update time, then bill id.
private fun sortDailyListForBillChange(source: List<DailyItemData>): List<DailyItemData> {
    // Rows are ordered by the income/expense date only when the date type is "收支日期", and by the
    // create date otherwise. Dates that cannot be parsed become 0 and sort last.
    val byFilterDate = bookDailyBillService.dailyParams.dateType == "收支日期"
    val byUpdateTime = compareByDescending<DailyItemData> {
        (if (byFilterDate) it.date else it.createDate).asDateSortTime()
    }
    return source.sortedWith(
        byUpdateTime
            .thenByDescending { it.updateTime.asDateSortTime() }
            .thenByDescending { it.billId.toLongOrNull() ?: 0L }
    )
}

private fun String.asDateSortTime(): Long {
    // "/" and "T" are normalized first. "2024-03" becomes "2024-03-01 00:00:00", "2024/03/05" gets
    // midnight, and "2024-03-05T08:30" stays 16 characters and is parsed with the minute pattern.
    val normalized = this.trim().replace('/', '-').replace('T', ' ')
    if (normalized.isBlank()) return 0L
    val safeValue = when {
        normalized.matches(Regex("""^\d{4}-\d{2}$""")) ->
            "$normalized-01 00:00:00"

        normalized.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) ->
            "$normalized 00:00:00"

        else ->
            normalized.take(19)
    }
    // Anything longer than 19 characters has already been cut to 19, which drops fractional
    // seconds or a zone. Strict parsing turns malformed input into 0.
    val pattern = if (safeValue.length >= 19) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd HH:mm"
    return runCatching {
        SimpleDateFormat(pattern, Locale.getDefault()).apply { isLenient = false }
            .parse(safeValue)
            ?.time
            ?: 0L
    }.getOrDefault(0L)
}

private fun DailyItemData.dailyShakeKey(bookId: Long): String {
    // The same book fallback as the loaders. Book 7 with bill "42" gives
    // "cashbook_daily_item_7_42".
    val safeBookId = if (bookId > 0) bookId else bookManagerService.getCurrentBookId()
    return "cashbook_daily_item_${safeBookId}_${billId}"
}

private fun DailyBillListResult.toSmoothPagedListPage(): SmoothPagedListPage<DailyItemData> {
    // The whole result is attached as the payload, next to the paging fields copied from it.
    return SmoothPagedListPage(
        items = list,
        total = total,
        pageSize = pageSize,
        lastPage = lastPage,
        payload = this
    )
}

private fun DailyItemData.toRouteMap(): Map<String, Any?> {
    // Flattens the bill into plain route values, with the approval status and recheck nested as
    // their own map.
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
        "approval" to mapOf(
            "status" to approval.status,
            "recheck" to approval.recheck
        ),
        "imgList" to imgList,
        "closed" to closed
    )
}

private fun Any?.toDailyItemOrNull(): DailyItemData? {
    // Typed items pass through. Anything else is read as a map, and a blank or missing billId
    // yields null.
    if (this is DailyItemData) return this
    val item = asEventMap()
    val billId = item["billId"].asString()
    if (billId.isBlank()) return null
    return DailyItemData(
        billId = billId,
        itemName = item["itemName"].asString(item["name"].asString()),
        moneyStr = item["moneyStr"].asString(item["money"].asString()),
        saleStatus = item["saleStatus"].asString(item["saleType"].asString()),
        bookkeeper = item["bookkeeper"].asString(),
        date = item["date"].asString(),
        createTime = item["createTime"].asString(),
        createDate = item["createDate"].asString(
            item["createTime"].asString().take(10)
        ),
        updateTime = item["updateTime"].asString(),
        remarks = item["remarks"].asString(),
        overview = item["overview"].asString(),
        refund = item["refund"].asInt(),
        refundId = item["refundId"].asInt(),
        imgList = item["imgList"].asStringList(),
        closed = item["closed"].asBoolean()
    )
}

private fun Any?.asEventMap(): Map<String, Any?> {
    // The Map case is cast without checking its key types. A JSONObject is copied key by key
    // through opt, and any other value yields an empty map.
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> buildMap {
            val keys = this@asEventMap.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, this@asEventMap.opt(key))
            }
        }

        else -> emptyMap()
    }
}

private fun Any?.asString(default: String = ""): String {
    // Non-string values use toString, so 42 becomes "42". Null yields the default.
    return when (this) {
        is String -> this
        null -> default
        else -> this.toString()
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    // Numbers are truncated, so 12.9 gives 12. Unparseable strings and other types give the
    // default.
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: default
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    // Booleans count as 1 or 0, and unparseable strings give the default.
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    // Strings match without regard to case, so "TRUE" gives true and "maybe" gives the default.
    // Any nonzero number, such as 2, gives true.
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> default
        }

        else -> default
    }
}

private fun Any?.asStringList(): List<String> {
    // Null and blank entries are dropped. A single non-blank string becomes a one-element list.
    return when (this) {
        is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index)?.toString()?.takeIf(String::isNotBlank)?.let(::add)
            }
        }

        is String -> if (isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}
