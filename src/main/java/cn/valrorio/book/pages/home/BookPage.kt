/*
 * Hosts the bookkeeping home screen. It shows a menu bar, then one of four tab bodies (bookset,
 * daily, stock, sold) chosen by BookPageState.currentTabIndex, and a floating bar for tabs other
 * than 0. On first composition a LaunchedEffect loads the current book and starts permission
 * refresh, alarm and reminder work, then polls storage every 800 ms. A DisposableEffect subscribes
 * to book and bookset changes and to EventUtil events, replaying sticky ones, and unsubscribes on
 * dispose. Handlers mutate the shared BookPageState, mostly by writing timestamp or counter signal
 * fields that child pages watch; permission refresh is serialized through running and pending
 * flags, throttling and timed retries.
 */
package cn.valrorio.book.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.home.components.BookMenus
import cn.valrorio.book.pages.home.components.BooksetPage
import cn.valrorio.book.pages.home.components.DailyPage
import cn.valrorio.book.pages.home.components.FloatingActionBar
import cn.valrorio.book.pages.book.common.sold.SoldComponent
import cn.valrorio.book.pages.book.common.stock.StockComponent
import cn.valrorio.book.services.AlarmRefreshOptions
import cn.valrorio.book.services.alarmService
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.book.services.dailyBillRefreshService
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * BookPage - 记账主页
 *
 * 功能：
 * - 顶部导航菜单（BookMenus）
 * - 账本主体内容（账套/日账/存货/售车）
 * - 底部悬浮按钮（FloatingActionBar）
 * - 账本切换监听
 */

private const val BOOK_PERMISSION_REFRESH_THROTTLE_MS = 1200L
/**
 * Poll period for syncStorageState and syncBooksetTab in the first-enter loop, so storage values
 * written elsewhere show up on screen within this interval.
 */
private const val BOOK_STORAGE_SYNC_INTERVAL_MS = 800L
/**
 * Minimum gap between two item-return shake signals, enforced by triggerItemReturnShake and
 * consumeSoldReturnShakeFlag through the shared lastItemReturnShakeAt.
 */
private const val ITEM_RETURN_SHAKE_DEDUPE_MS = 600L
/**
 * After a pull ends, a tab change, a scroll-to-top or a book change, updatePageBar ignores hide
 * requests for this long.
 */
private const val PAGE_BAR_PULL_RELEASE_GUARD_MS = 1200L
/**
 * Delays before retries 1, 2 and 3 of a failed permission refresh, indexed by retryAttempt;
 * attempt 3 finds no entry, so at most three retries follow the first try.
 */
private val BOOK_PERMISSION_RETRY_DELAYS_MS = longArrayOf(1500L, 3500L, 7000L)

@Composable
fun rememberBookPageState(): BookPageState {
    // remember keeps one BookPageState per call site across recompositions, but a new one is
    // created if the caller leaves and re-enters composition.
    return remember { BookPageState() }
}

/**
 * BookPage 主组件
 */
@Composable
fun BookPage(
    state: BookPageState = rememberBookPageState(),
    modifier: Modifier = Modifier,
    multiPane: Boolean = false,
    // 回调函数
    onShowDrawer: (Boolean) -> Unit = {},
    onShowMore: (Boolean) -> Unit = {},
    onMoreAnchorCenterXChange: (Float) -> Unit = {},
    // 日期选择器回调
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    // 标签选择器回调
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {},
    // 导航回调
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The logger is remembered so the same instance is handed to every handler across
    // recompositions.
    val logger = remember { Logger("BookPage") }
    // Coroutines launched by the handlers below, including scheduled permission retries, belong to
    // this composition-bound scope and are cancelled when BookPage leaves composition.
    val scope = rememberCoroutineScope()
    // Mirrors the drawer visibility reported by BookMenus so BooksetPage can be told whether the
    // drawer is open.
    val menuVisible = remember { mutableStateOf(false) }
    // Shared guard for runReminderChecks, so only one checkSalePeriod/checkTodayTips pass runs at
    // a time, whether it was started at first entry or by a tab signal.
    val reminderChecking = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once per entry into composition; it ends in an endless polling
    // loop and stops only when the composition is disposed.
    LaunchedEffect(Unit) {
        // 初始化账本数据
        updatePageBar(state, true)

        // 获取当前账本
        val currentBookId = bookManagerService.getCurrentBookId()
        // A differing id stamps the reload signal with the current time, which DailyPage,
        // StockComponent and SoldComponent receive as their reload input.
        if (state.currentBookId != currentBookId) {
            state.currentBookId = currentBookId
            state.cashbookHomeReloadSignal = System.currentTimeMillis()
        }
        // One sync runs right away so the first frame does not wait for the first 800 ms poll
        // tick.
        syncStorageState(state)
        syncBooksetTab(state)
        // Not forced, so it proceeds only when permissions have not yet loaded successfully or the
        // last refresh finished at least 1200 ms ago.
        refreshPermissionsOnHomeEntry(state, scope, logger, "first_enter")

        // 初始化提醒系统
        alarmService.startAlarmPlan()

        // 提醒检查
        scope.launch {
            // Runs a single reminder pass after a 400 ms delay; it is skipped if reminderChecking
            // shows a pass already in progress.
            reminderChecksLoop(
                scope = scope,
                isRunning = { reminderChecking.value },
                onStateChange = { reminderChecking.value = it },
            )
        }

        // Tips
        scope.launch {
            // Launched in its own coroutine so its suspension does not hold up the polling loop
            // below.
            tipsLoop()
        }

        // 周期同步缓存状态
        while (true) {
            // Each tick re-reads the display flags and the bookset; syncBooksetTab may force the
            // tab to 0 or move it off 0 here.
            delay(BOOK_STORAGE_SYNC_INTERVAL_MS)
            syncStorageState(state)
            syncBooksetTab(state)
        }
    }

    // With a Unit key these listeners are registered once per composition; every returned handle
    // is kept so onDispose can remove exactly what was added.
    DisposableEffect(Unit) {
        // alarmService receives onNavigate so alarm actions can open routes on this page's behalf.
        alarmService.bindNavigator(onNavigate)
        
        // The returned function removes the listener and is called in onDispose.
        val cancelOnBookChange = bookManagerService.onBookChange {
            onBookChange(scope, state, logger)
        }
        
        // A bookset switch hides the date picker when it changes the tab, and moves the tab back
        // to 0.
        val cancelOnBooksetChange = booksetManagerService.onBooksetChange {
            onBooksetChange(state, onHideDatePickerBoth)
        }
        
        // 接收菜单跳转信号（book.onTab + book.tabIndex）
        // 注册监听后回放粘滞事件。
        val offOnTab = EventUtil.on("book.onTab", { payload ->
            onTab(
                state = state,
                scope = scope,
                logger = logger,
                reminderChecking = reminderChecking,
                payload = payload,
            )
        })
        // A tab signal fired while no listener existed is replayed through the same onTab path;
        // consumeSticky runs after on(), so an event fired between the two calls is handled by the
        // listener.
        EventUtil.consumeSticky("book.onTab")?.let { payload ->
            onTab(
                state = state,
                scope = scope,
                logger = logger,
                reminderChecking = reminderChecking,
                payload = payload,
            )
        }

        // The index may arrive as a Number or a numeric String; anything else becomes -1, which
        // handleTabChange rejects because it lies outside 0..3.
        val offTabIndex = EventUtil.on("book.tabIndex", { payload ->
            val map = asBookEventMap(payload)
            val incomingIndex = map["index"].bookAsInt(-1)
            handleTabChange(onHideDatePickerBoth, state, incomingIndex)
        })
        // The sticky replay uses the same parsing, so a stored tab request is applied once on
        // entry.
        EventUtil.consumeSticky("book.tabIndex")?.let { payload ->
            val map = asBookEventMap(payload)
            val incomingIndex = map["index"].bookAsInt(-1)
            handleTabChange(onHideDatePickerBoth, state, incomingIndex)
        }
        
        // 接收 book.permission.reload，推进权限刷新信号，
        // 由 DailyPage/StockPage/SoldPage 据此刷新权限状态。
        val offPermissionReload = EventUtil.on("book.permission.reload", { payload ->
            val map = asBookEventMap(payload)
            // A missing or unparsable token falls back to the current time.
            val token = map["token"].bookAsLong(System.currentTimeMillis())
            scope.launch {
                // max keeps the signal strictly increasing even for a stale token: with the signal
                // at 5000 and a token of 4000 the new value is 5001, so observers see a change
                // every time.
                state.cashbookPermissionRefreshSignal = max(
                    token,
                    state.cashbookPermissionRefreshSignal + 1L,
                )
            }
        })
        // The sticky replay is what delivers the reload that refreshPermissionsOnHomeEntry fires
        // with fireSticky when the page is not listening at that moment.
        EventUtil.consumeSticky("book.permission.reload")?.let { payload ->
            val map = asBookEventMap(payload)
            val token = map["token"].bookAsLong(System.currentTimeMillis())
            scope.launch {
                state.cashbookPermissionRefreshSignal = max(
                    token,
                    state.cashbookPermissionRefreshSignal + 1L,
                )
            }
        }
        
        // 监听 book.alarm.refresh，用于触发初始化提醒
        val offAlarmRefresh = EventUtil.on("book.alarm.refresh", { _ ->
            scope.launch {
                // Each book.alarm.refresh event starts a new initialization in this page's scope;
                // the payload is ignored.
                alarmService.initAlarmAsync(AlarmRefreshOptions(true))
            }
        })
        
        // 售车搜索跳转
        val offSoldSearch = EventUtil.on("book.sold.search", { payload ->
            val map = asBookEventMap(payload)
            // A blank keyword is dropped inside onSoldSearchSignal; transferCommonFilters is false
            // unless the payload sets it.
            onSoldSearchSignal(
                state = state,
                keyword = map["keyword"].bookAsString(),
                transferCommonFilters = map["transferCommonFilters"].bookAsBoolean(false),
            )
        })
        // The replay lets a search requested from another screen take effect when the page is
        // composed afterwards.
        EventUtil.consumeSticky("book.sold.search")?.let { payload ->
            val map = asBookEventMap(payload)
            onSoldSearchSignal(
                state = state,
                keyword = map["keyword"].bookAsString(),
                transferCommonFilters = map["transferCommonFilters"].bookAsBoolean(false),
            )
        }
        
        // 存货搜索跳转
        val offStockSearch = EventUtil.on("book.stock.search", { payload ->
            val map = asBookEventMap(payload)
            onStockSearchSignal(
                state = state,
                keyword = map["keyword"].bookAsString(),
                transferCommonFilters = map["transferCommonFilters"].bookAsBoolean(false),
            )
        })
        // Same replay for stock searches; a blank keyword is ignored.
        EventUtil.consumeSticky("book.stock.search")?.let { payload ->
            val map = asBookEventMap(payload)
            onStockSearchSignal(
                state = state,
                keyword = map["keyword"].bookAsString(),
                transferCommonFilters = map["transferCommonFilters"].bookAsBoolean(false),
            )
        }

        // A status bar tap scrolls the current tab's list to the top and keeps the page bar
        // visible.
        val offSystemStatusBar = EventUtil.on("system.statusBar.click", {
            scrollCurrentListToTop(state)
        })

        // Shows the bar, fires a deduped shake and forces a permission refresh; if a refresh is
        // already running, the forced one is queued as pending and run when it finishes.
        val offMainGoHomeRefresh = EventUtil.on("mainGoHomeRefresh", {
            updatePageBar(state, true)
            triggerItemReturnShake(state)
            refreshPermissionsOnHomeEntry(state, scope, logger, "go_home_signal", force = true)
        })

        // Removes every subscription made above.
        onDispose {
            cancelOnBookChange()
            cancelOnBooksetChange()
            EventUtil.off("book.onTab", offOnTab)
            EventUtil.off("book.tabIndex", offTabIndex)
            EventUtil.off("book.permission.reload", offPermissionReload)
            EventUtil.off("book.alarm.refresh", offAlarmRefresh)
            EventUtil.off("book.sold.search", offSoldSearch)
            EventUtil.off("book.stock.search", offStockSearch)
            EventUtil.off("system.statusBar.click", offSystemStatusBar)
            EventUtil.off("mainGoHomeRefresh", offMainGoHomeRefresh)
            // A scheduled permission retry is cancelled too, so no retry timer outlives the page.
            state.permissionRetryJob?.cancel()
            state.permissionRetryJob = null
        }
    }
    // The floating bar is drawn in this outer Box over the column, aligned to the bottom.
    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The menu takes its natural height and the tab body takes the rest through weight(1f).
        Column(modifier = Modifier.fillMaxSize()) {
            // Tab 菜单
            BookMenus(
                showBookset = state.currentTabIndex == 0,
                booksetId = state.currentBooksetId,
                booksetSwitchSignal = state.booksetSwitchSignal,
                bigPicStatus = state.bigPicStatus,
                qFormatStatus = state.qFormatStatus,
                state = state.bookMenusState,
                onShowDrawer = { visible ->
                    menuVisible.value = visible
                    onShowDrawer(visible)
                },
                onShowMore = onShowMore,
                onMoreAnchorCenterXChange = onMoreAnchorCenterXChange,
                onShowDrawerChange = { visible -> menuVisible.value = visible },
                onTopBlankClick = { scrollCurrentListToTop(state) },
                onNavigate = onNavigate,
            )
            
            // 账本主体
            Box(modifier = Modifier.weight(1f)) {
                // 使用 key 包装子组件，确保账本切换时重新组合
                key(state.currentBookId) {
                    // The outer key discards the tab body's composition state whenever the book id
                    // changes; an index outside 0..3 renders no body.
                    when (state.currentTabIndex) {
                        0 -> {
                            // The inner key also recreates BooksetPage when the bookset changes,
                            // even if the book stays the same.
                            key(state.currentBooksetId) {
                                BooksetPage(
                                    showDrawer = menuVisible.value,
                                    pcOnlineStatusState = state.booksetPcOnlineStatusState,
                                    onNavigate = onNavigate,
                                )
                            }
                        }
                        1 -> {
                            // DailyPage reports scroll and pull through these callbacks into
                            // updatePageBar and updatePageBarPulling, which decide whether the
                            // floating bar is shown.
                            DailyPage(
                                bookId = state.currentBookId,
                                multiPane = multiPane,
                                qFormatStatus = state.qFormatStatus,
                                safeAreaBottom = state.safeAreaBottom,
                                itemReturnShakeSignal = state.cashbookItemReturnShakeSignal,
                                cashbookHomeReloadSignal = state.cashbookHomeReloadSignal,
                                scrollToTopSignal = state.dailyScrollToTopSignal,
                                pcOnlineStatus = state.pcOnlineStatus,
                                state = state.dailyPageState,
                                onNavigate = onNavigate,
                                onPageBarVisibleChange = { visible ->
                                    updatePageBar(state, visible)
                                },
                                onPageBarPullingChange = { pulling ->
                                    updatePageBarPulling(state, pulling)
                                },
                                onShowDatePickerBoth = onShowDatePickerBoth,
                                onHideDatePickerBoth = onHideDatePickerBoth,
                                onShowLabelPicker = onShowLabelPicker,
                            )
                        }
                        2 -> {
                            // The Long timestamp is narrowed with toInt(), which keeps only its
                            // low 32 bits; a new stamp usually yields a different Int for the
                            // component to react to.
                            StockComponent(
                                bookIdParam = state.currentBookId,
                                reloadSignal = state.cashbookHomeReloadSignal.toInt(),
                                onNavigate = onNavigate,
                            )
                        }
                        3 -> {
                            // Receives the same narrowed reload signal as the stock tab.
                            SoldComponent(
                                bookIdParam = state.currentBookId,
                                reloadSignal = state.cashbookHomeReloadSignal.toInt(),
                                onNavigate = onNavigate,
                            )
                        }
                    }
                }
            }
        }
        
        // 底部按钮
        if (state.currentTabIndex != 0) {
            // Tab buttons go through handleQuickNavigationTabChange, so the one-shot filter resets
            // set by transferred searches are applied on the jump.
            FloatingActionBar(
                currentTabIndex = state.currentTabIndex,
                currentBookId = state.currentBookId,
                showPageBar = state.showPageBar,
                modifier = Modifier.align(Alignment.BottomCenter),
                onPageBarVisibleChange = { visible ->
                    updatePageBar(state, visible)
                },
                onPageChange = { index ->
                    handleQuickNavigationTabChange(state, onHideDatePickerBoth, index)
                },
                onNavigate = onNavigate,
            )
        }
    }
}

/**
 * Each read passes the current value as the default, so a missing or unusable key leaves that
 * field as it was.
 */
private fun syncStorageState(state: BookPageState) {
    state.bigPicStatus = readBookBoolean("bigPicStatus", state.bigPicStatus)
    state.qFormatStatus = readBookBoolean("qFormatStatus", state.qFormatStatus)
    state.pcOnlineStatus = readBookBoolean("pcOnlineStatus", state.pcOnlineStatus)
    state.safeAreaBottom = readBookFloat("safeAreaBottom", state.safeAreaBottom)
}

/**
 * Keeps the bookset id and tab in line with the managers. When showBookset is true the tab is
 * pinned to 0; otherwise tab 0 is replaced by the stock tab 2 and other tabs are left alone.
 * Because this runs every 800 ms, the user cannot stay on tab 0 while showBookset is false.
 */
private fun syncBooksetTab(state: BookPageState) {
    val booksetId = booksetManagerService.getCurrentBsId()
    if (state.currentBooksetId != booksetId) {
        state.currentBooksetId = booksetId
    }

    // The early return keeps the rule below from moving the tab off 0 in the same call.
    if (bookManagerService.showBookset) {
        state.currentTabIndex = 0
        return
    }
    if (state.currentTabIndex == 0) {
        state.currentTabIndex = 2
    }
}

/**
 * Showing the bar is never blocked. Hiding is refused while a pull is in progress or until
 * pageBarHideBlockedUntil: if a pull ended at t=10000, hide requests before 11200 are dropped and
 * one at 11200 goes through.
 */
private fun updatePageBar(state: BookPageState, visible: Boolean) {
    if (!visible) {
        val now = System.currentTimeMillis()
        if (state.pageBarPulling || now < state.pageBarHideBlockedUntil) {
            return
        }
    }
    // The field is written only when the value changes.
    if (state.showPageBar == visible) return

    state.showPageBar = visible
}

/**
 * While pulling, the block is set to Long.MAX_VALUE so no clock value can pass it. On release it
 * becomes now + 1200 ms, so the bar stays visible for that long after the finger lifts.
 */
private fun updatePageBarPulling(state: BookPageState, pulling: Boolean) {
    state.pageBarPulling = pulling
    state.pageBarHideBlockedUntil = if (pulling) {
        Long.MAX_VALUE
    } else {
        val now = System.currentTimeMillis()
        now + PAGE_BAR_PULL_RELEASE_GUARD_MS
    }
    // Starting a pull also forces the bar visible, so a pull never happens with the bar hidden.
    if (pulling) {
        updatePageBar(state, true)
    }
}

/**
 * Indices outside 0..3 are dropped first. The date picker is hidden even when the tab does not
 * change; a real change clears loading, resets the pull state with a fresh 1200 ms hide guard,
 * switches the tab and shows the bar.
 */
private fun handleTabChange(
    onHideDatePickerBoth: () -> Unit,
    state: BookPageState,
    nextTabIndex: Int,
) {
    if (nextTabIndex !in 0..3) return
    onHideDatePickerBoth()
    if (nextTabIndex == state.currentTabIndex) return
    Uni.hideLoading()
    state.pageBarPulling = false
    state.pageBarHideBlockedUntil = System.currentTimeMillis() + PAGE_BAR_PULL_RELEASE_GUARD_MS
    state.currentTabIndex = nextTabIndex
    updatePageBar(state, true)
}

/**
 * Applies the one-shot resets set by transferred searches. After a stock search that carried
 * filters, resetSoldFiltersOnNextQuickNavigation is true, so the next jump to tab 3 restores
 * default sold params, clears keyword-only mode, bumps the sold filter signal and reloads. A jump
 * to the current tab returns early and leaves the flags set.
 */
private fun handleQuickNavigationTabChange(
    state: BookPageState,
    onHideDatePickerBoth: () -> Unit,
    nextTabIndex: Int,
) {
    if (nextTabIndex == state.currentTabIndex) return
    if (nextTabIndex == 2 && state.resetStockFiltersOnNextQuickNavigation) {
        state.resetStockFiltersOnNextQuickNavigation = false
        bookManagerService.getBook().stockParams = StockFilterParams()
        bookStockBillService.setStockKeywordSearchOnly(false)
        val targetState = state.stockPageState
        targetState.filterRefreshSignal += 1L
        billRefreshService.reloadStock()
    } else if (nextTabIndex == 3 && state.resetSoldFiltersOnNextQuickNavigation) {
        state.resetSoldFiltersOnNextQuickNavigation = false
        bookManagerService.getBook().soldParams = SoldFilterParams()
        bookSoldBillService.setSoldKeywordSearchOnly(false)
        val targetState = state.soldPageState
        targetState.filterRefreshSignal += 1L
        billRefreshService.reloadSold()
    }
    handleTabChange(onHideDatePickerBoth, state, nextTabIndex)
}

/**
 * Only one refresh runs at a time. While one runs, a forced call is kept as a single pending
 * request, with the latest reason winning, and a non-forced call is dropped. The pending request
 * is started from the finally block of the running refresh.
 */
internal fun refreshPermissionsOnHomeEntry(
    state: BookPageState,
    scope: CoroutineScope,
    logger: Logger,
    reason: String,
    retryAttempt: Int = 0,
    force: Boolean = false,
) {
    val now = System.currentTimeMillis()
    if (state.permissionRefreshRunning) {
        if (force) {
            state.permissionRefreshPending = true
            state.permissionRefreshPendingReason = reason
        }
        return
    }
    // A retry, a forced call or permissions not yet loaded skip the throttle. Otherwise, a call
    // 800 ms after the last refresh finished is skipped, while one after 1200 ms proceeds.
    val shouldRefresh = force ||
        retryAttempt != 0 ||
        !state.permissionLoadedSuccessfully ||
        now - state.lastPermissionRefreshAt >= BOOK_PERMISSION_REFRESH_THROTTLE_MS
    if (!shouldRefresh) return

    val bookId = bookManagerService.getCurrentBookId()
    // Without a positive book id nothing is refreshed, and the running flag is not set.
    if (bookId <= 0L) return

    // A fresh request cancels any scheduled retry, so an old retry chain does not overlap the new
    // one; retries themselves keep their own job.
    if (retryAttempt == 0) {
        state.permissionRetryJob?.cancel()
        state.permissionRetryJob = null
    }
    
    // Set before launching, so a call made before the coroutine starts already sees a refresh in
    // progress.
    state.permissionRefreshRunning = true
    scope.launch {
        try {
            // Both service calls run on the IO dispatcher, one after the other, before any state
            // is touched.
            val result = withContext(Dispatchers.IO) {
                bookService.refreshCashbookPermissions(bookId)
            }
            withContext(Dispatchers.IO) {
                cloudBookCapacityService.applyPermissionRefreshResult(bookId)
            }

            // 账本变更后，异步请求返回时可能已经切到另一本账。这里只回写当前账本，避免把旧账本状态落到新账本。
            if (bookId != bookManagerService.getCurrentBookId()) {
                return@launch
            }

            // Success marks permissions loaded, so later non-forced calls are throttled again, and
            // cancels any retry. It then fires a sticky reload event; this page's own listener
            // turns its token into a new cashbookPermissionRefreshSignal.
            if (result.success) {
                state.permissionLoadedSuccessfully = true
                state.permissionRetryJob?.cancel()
                state.permissionRetryJob = null
                // 广播权限已刷新
                EventUtil.fireSticky(
                    "book.permission.reload",
                    mapOf(
                        "refresh" to true,
                        "bookId" to bookId,
                        "source" to reason,
                        "token" to System.currentTimeMillis(),
                    ),
                )
            } else {
                // After a failed attempt 0 the next try waits 1500 ms, after attempt 1 it waits
                // 3500 ms, and after attempt 2 it waits 7000 ms. After attempt 3, getOrNull(3)
                // returns null and retrying stops. Retries are forced, so they bypass the
                // throttle.
                val delayMs = BOOK_PERMISSION_RETRY_DELAYS_MS.getOrNull(retryAttempt)
                if (delayMs != null) {
                    state.permissionRetryJob?.cancel()
                    state.permissionRetryJob = scope.launch {
                        delay(delayMs)
                        // The retry is skipped if another refresh is running when the delay ends,
                        // or if the user switched books meanwhile.
                        if (!state.permissionRefreshRunning &&
                            bookId == bookManagerService.getCurrentBookId()
                        ) {
                            refreshPermissionsOnHomeEntry(
                                state = state,
                                scope = scope,
                                logger = logger,
                                reason = reason,
                                retryAttempt = retryAttempt + 1,
                                force = true,
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are only logged; this path schedules no retry.
            logger.warn("[BookPage] refreshPermissionsOnHomeEntry failed reason=$reason", e.message)
        } finally {
            // This runs on every exit from the try, including the early return after a book
            // switch, so the running flag is cleared and the finish time recorded for throttling.
            state.permissionRefreshRunning = false
            state.lastPermissionRefreshAt = System.currentTimeMillis()
            // A forced request that arrived during this run starts now as a fresh forced attempt
            // with retry count 0. It uses its stored reason, or "pending" when that is blank.
            if (state.permissionRefreshPending) {
                val pendingReason = state.permissionRefreshPendingReason.ifBlank { "pending" }
                state.permissionRefreshPending = false
                state.permissionRefreshPendingReason = ""
                refreshPermissionsOnHomeEntry(
                    state = state,
                    scope = scope,
                    logger = logger,
                    reason = pendingReason,
                    retryAttempt = 0,
                    force = true,
                )
            }
        }
    }
}

/**
 * Storage is read now and again 180 ms later, so values stored shortly after the tab signal are
 * also picked up. The forced permission refresh here starts before any non-forced one from the
 * entry tasks.
 */
private fun handleBookTabVisibleTasks(
    scope: CoroutineScope,
    state: BookPageState,
    logger: Logger,
) {
    syncStorageState(state)
    scope.launch {
        delay(180)
        syncStorageState(state)
    }
    refreshPermissionsOnHomeEntry(
        state = state,
        scope = scope,
        logger = logger,
        reason = "book_tab_visible",
        force = true,
    )
}

/**
 * Runs the home-entry work: a non-forced permission refresh, the sold-return shake flag, a
 * reminder pass if none is running, and alarm initialization.
 */
private fun handleBookHomeEntrySignalTasks(
    state: BookPageState,
    scope: CoroutineScope,
    logger: Logger,
    reminderChecking: MutableState<Boolean>,
) {
    // Called from onTab right after a forced refresh has set the running flag, so this non-forced
    // call is normally dropped.
    refreshPermissionsOnHomeEntry(
        state = state,
        scope = scope,
        logger = logger,
        reason = "home_entry_signal",
    )
    consumeSoldReturnShakeFlag(state)
    runReminderChecks(
        scope = scope,
        isRunning = { reminderChecking.value },
        setRunning = { reminderChecking.value = it },
    )
    alarmService.initAlarmAsync(AlarmRefreshOptions(true))
}

/**
 * Handles the book.onTab signal. reset defaults to true when the payload lacks it or is not a map.
 * With a reset or a book change, the current tab's filters are cleared, the new book id is adopted
 * and the entry and reload signals get the same timestamp. Otherwise only the entry signal moves.
 * Tab 0 has no params to reset and no list to refresh.
 */
internal fun onTab(
    state: BookPageState,
    scope: CoroutineScope,
    logger: Logger,
    reminderChecking: MutableState<Boolean>,
    payload: Any?,
) {
    handleBookTabVisibleTasks(
        scope = scope,
        state = state,
        logger = logger,
    )

    // A single timestamp is taken so the entry and reload signals set below carry the same value.
    val now = System.currentTimeMillis()
    val reset = asBookEventMap(payload)["reset"].bookAsBoolean(true)
    val currentBookId = bookManagerService.getCurrentBookId()
    // The comparison is made before currentBookId is overwritten below.
    val bookChanged = state.currentBookId != currentBookId

    if (reset || bookChanged) {
        when (state.currentTabIndex) {
            1 -> bookDailyBillService.resetDailyParams()
            2 -> bookStockBillService.resetStockParams()
            3 -> bookSoldBillService.resetSoldParams()
        }
        state.currentBookId = currentBookId
        state.cashbookHomeEntrySignal = now
        state.cashbookHomeReloadSignal = now
        handleBookHomeEntrySignalTasks(
            state = state,
            scope = scope,
            logger = logger,
            reminderChecking = reminderChecking,
        )
        updatePageBar(state, true)

        // 手动触发当前列表的全量刷新
        when (state.currentTabIndex) {
            1 -> dailyBillRefreshService.reset()
            2 -> billRefreshService.resetStock()
            3 -> billRefreshService.resetSold()
        }
    } else {
        state.cashbookHomeEntrySignal = now
        handleBookHomeEntrySignalTasks(
            state = state,
            scope = scope,
            logger = logger,
            reminderChecking = reminderChecking,
        )
        updatePageBar(state, true)
    }
}

/**
 * With shakes requested at 10000 and 10400 ms, the second is dropped (400 < 600); one at 10600 is
 * accepted.
 */
private fun triggerItemReturnShake(state: BookPageState) {
    val now = System.currentTimeMillis()
    if (now - state.lastItemReturnShakeAt < ITEM_RETURN_SHAKE_DEDUPE_MS) return
    state.lastItemReturnShakeAt = now
    state.cashbookItemReturnShakeSignal = now
}

/**
 * Also ends any pull state and sets a hide guard, so the bar stays visible while the list scrolls.
 * Each tab has its own counter, so repeated taps give distinct values. On tab 0 only the bar is
 * shown.
 */
private fun scrollCurrentListToTop(state: BookPageState) {
    state.pageBarPulling = false
    state.pageBarHideBlockedUntil = System.currentTimeMillis() + PAGE_BAR_PULL_RELEASE_GUARD_MS
    updatePageBar(state, true)
    when (state.currentTabIndex) {
        1 -> state.dailyScrollToTopSignal += 1L
        2 -> state.stockScrollToTopSignal += 1L
        3 -> state.soldScrollToTopSignal += 1L
    }
}

/**
 * Clears pending attachments in the background, with errors swallowed by runCatching, and zeroes
 * the scroll positions of all three lists. It also resets daily params and consumes pending daily
 * mutations, then adopts the new book and stamps the reload signal. Finally it forces a permission
 * refresh and shows the bar.
 */
private fun onBookChange(
    scope: CoroutineScope,
    state: BookPageState,
    logger: Logger,
) {
    val now = System.currentTimeMillis()
    // 切账本时在 IO 线程异步清理旧账本的待处理附件。
    scope.launch {
        withContext(Dispatchers.IO) {
            runCatching { attachmentService.clearPendingAll() }
        }
    }
    // 切账本时统一重置三个列表的滚动定位
    state.dailyPageState.firstVisibleItemIndex = 0
    state.dailyPageState.firstVisibleItemScrollOffset = 0
    state.dailyPageState.previousScrollOffset = 0
    state.stockPageState.firstVisibleItemIndex = 0
    state.stockPageState.firstVisibleItemScrollOffset = 0
    state.stockPageState.previousScrollOffset = 0
    state.soldPageState.firstVisibleItemIndex = 0
    state.soldPageState.firstVisibleItemScrollOffset = 0
    state.soldPageState.previousScrollOffset = 0
    // 切账本后立即清空日账旧数据。
    bookDailyBillService.resetDailyParams()
    dailyBillRefreshService.consumePendingMutations()
    state.pageBarPulling = false
    state.pageBarHideBlockedUntil = now + PAGE_BAR_PULL_RELEASE_GUARD_MS
    state.currentBookId = bookManagerService.getCurrentBookId()
    // Clearing this makes later non-forced refreshes for the new book skip the throttle until one
    // succeeds.
    state.permissionLoadedSuccessfully = false
    state.cashbookHomeReloadSignal = now
    // Leaving tab 0 follows the same rule as syncBooksetTab; if showBookset is true, the next poll
    // moves the tab back to 0.
    if (state.currentTabIndex == 0) {
        state.currentTabIndex = 2
    }
    refreshPermissionsOnHomeEntry(
        state = state,
        scope = scope,
        logger = logger,
        reason = "book_change",
        force = true,
    )
    updatePageBar(state, true)
}

/**
 * 切换账套时同步当前账套，并切回账套 tab。
 */
private fun onBooksetChange(
    state: BookPageState,
    onHideDatePickerBoth: () -> Unit,
) {
    // The signal is stamped even when the id is unchanged, so BookMenus sees every bookset-change
    // callback; handleTabChange is called only when the tab is not already 0.
    val currentBooksetId = booksetManagerService.getCurrentBsId()
    if (state.currentBooksetId != currentBooksetId) {
        state.currentBooksetId = currentBooksetId
    }
    state.booksetSwitchSignal = System.currentTimeMillis()
    if (state.currentTabIndex != 0) {
        handleTabChange(onHideDatePickerBoth, state, 0)
    }
}

/**
 * 关键字搜索跳转到售车列表。
 * 关键字为空时直接忽略。
 */
private fun onSoldSearchSignal(
    state: BookPageState,
    keyword: String,
    transferCommonFilters: Boolean = false,
) {
    // With transferCommonFilters, the stock filters are carried into the sold params, and stock
    // filters are flagged to reset on the next quick jump to stock. Without it, sold params are
    // reset to a keyword-only search from page 1, and the stock list is also reset and reloaded.
    val trimmedKeyword = keyword.trim()
    if (trimmedKeyword.isBlank()) return
    if (transferCommonFilters) {
        transferStockFiltersToSold(trimmedKeyword)
        state.soldPageState.useTransferredDateOnNextEntry = true
        state.resetStockFiltersOnNextQuickNavigation = true
    } else {
        bookSoldBillService.resetSoldParams()
        bookSoldBillService.editSoldParams { params ->
            params.search = trimmedKeyword
            params.pageIndex = 1
        }
        bookSoldBillService.setSoldKeywordSearchOnly(true)
    }
    state.soldPageState.filterRefreshSignal += 1L
    // The tab is set directly rather than through handleTabChange, so the date picker and pull
    // state are left as they are.
    state.currentTabIndex = 3
    updatePageBar(state, true)
    billRefreshService.reloadSold()

    // Only in the plain keyword case is the other list cleared, so a transferred search leaves the
    // stock filters in place until the flagged quick-navigation reset.
    if (!transferCommonFilters) {
        bookStockBillService.resetStockParams()
        state.stockPageState.filterRefreshSignal += 1L
        billRefreshService.reloadStock()
    }
}

/**
 * 关键字搜索跳转到存货列表。
 * 关键字为空时直接忽略。
 */
private fun onStockSearchSignal(
    state: BookPageState,
    keyword: String,
    transferCommonFilters: Boolean = false,
) {
    // Mirrors onSoldSearchSignal for the stock tab. The transferred case sets only
    // resetSoldFiltersOnNextQuickNavigation; no stock counterpart of useTransferredDateOnNextEntry
    // is set.
    val trimmedKeyword = keyword.trim()
    if (trimmedKeyword.isBlank()) return
    if (transferCommonFilters) {
        transferSoldFiltersToStock(trimmedKeyword)
        state.resetSoldFiltersOnNextQuickNavigation = true
    } else {
        bookStockBillService.resetStockParams()
        bookStockBillService.editStockParams { params ->
            params.search = trimmedKeyword
            params.pageIndex = 1
        }
        bookStockBillService.setStockKeywordSearchOnly(true)
    }
    state.stockPageState.filterRefreshSignal += 1L
    state.currentTabIndex = 2
    updatePageBar(state, true)
    billRefreshService.reloadStock()

    if (!transferCommonFilters) {
        bookSoldBillService.resetSoldParams()
        state.soldPageState.filterRefreshSignal += 1L
        billRefreshService.reloadSold()
    }
}

/**
 * Builds fresh sold params from the current stock params. Lists are rebuilt with toList or
 * per-element copy(), so the two param sets do not share those list instances. Keyword-only mode
 * is turned off because the full filter set applies.
 */
private fun transferStockFiltersToSold(keyword: String) {
    val source = bookStockBillService.getStockParams()
    val defaultParams = SoldFilterParams()
    val supportedPositive = bookSoldBillService.getSoldCondition().positive
    // When the stock date type is 上牌日期, the sold params keep it, take the stock in-use range and
    // use default start/end dates. Any other type maps to 收车日期, taking the stock start/end and the
    // default in-use range.
    val useSoldDate = source.dateType == "上牌日期"
    bookManagerService.getBook().soldParams = defaultParams.copy(
        pageIndex = 1,
        location = source.location,
        carport = source.carport,
        carports = source.carports.toList(),
        getcarChannel = source.getcarChannel,
        getcarChannels = source.getcarChannels.toList(),
        payAccounts = source.payAccounts.toList(),
        items = source.items.toList(),
        brand = source.brand,
        brandInfo = source.brandInfo.copy(),
        getcarPerson = source.getcarPerson.copy(),
        getcarPersons = source.getcarPersons.map { it.copy() },
        churus = source.churus.toList(),
        reports = source.reports.toList(),
        carLabels = source.carLabels.toList(),
        positive = resolveTransferredSort(source.positive, supportedPositive, defaultParams.positive),
        filter = source.filter,
        filters = source.filters.toList(),
        saletype = source.saletype,
        loan = source.loan.toList(),
        links = source.links.map { it.copy() },
        kaipiaos = source.kaipiaos.toList(),
        hechePersons = source.hechePersons.map { it.copy() },
        search = keyword,
        dateType = if (useSoldDate) "上牌日期" else "收车日期",
        startDate = if (useSoldDate) defaultParams.startDate else source.startDate,
        endDate = if (useSoldDate) defaultParams.endDate else source.endDate,
        startInuseDate = if (useSoldDate) source.startInuseDate else defaultParams.startInuseDate,
        endInuseDate = if (useSoldDate) source.endInuseDate else defaultParams.endInuseDate,
    )
    bookSoldBillService.setSoldKeywordSearchOnly(false)
}

/**
 * Reverse transfer into fresh stock params. Only the two known date types carry over; any other
 * becomes the stock default. Start/end dates are copied only for 收车日期 and the in-use range only
 * for 上牌日期, so an unknown type gets all default dates.
 */
private fun transferSoldFiltersToStock(keyword: String) {
    val source = bookSoldBillService.soldParams
    val defaultParams = StockFilterParams()
    val supportedPositive = bookStockBillService.getStockCondition().positive
    val useGetcarDate = source.dateType == "收车日期"
    val useStockDate = source.dateType == "上牌日期"
    val dateType = when (source.dateType) {
        "上牌日期" -> "上牌日期"
        "收车日期" -> "收车日期"
        else -> defaultParams.dateType
    }
    bookManagerService.getBook().stockParams = defaultParams.copy(
        pageIndex = 1,
        brand = source.brand,
        brandInfo = source.brandInfo.copy(),
        location = source.location,
        carport = source.carport,
        carports = source.carports.toList(),
        getcarChannel = source.getcarChannel,
        getcarChannels = source.getcarChannels.toList(),
        payAccounts = source.payAccounts.toList(),
        items = source.items.toList(),
        filter = source.filter,
        filters = source.filters.toList(),
        getcarPerson = source.getcarPerson.copy(),
        getcarPersons = source.getcarPersons.map { it.copy() },
        hechePersons = source.hechePersons.map { it.copy() },
        churus = source.churus.toList(),
        reports = source.reports.toList(),
        carLabels = source.carLabels.toList(),
        saletype = source.saletype,
        loan = source.loan.toList(),
        links = source.links.map { it.copy() },
        kaipiaos = source.kaipiaos.toList(),
        positive = resolveTransferredSort(source.positive, supportedPositive, defaultParams.positive),
        search = keyword,
        dateType = dateType,
        startDate = if (useGetcarDate) source.startDate else defaultParams.startDate,
        endDate = if (useGetcarDate) source.endDate else defaultParams.endDate,
        startInuseDate = if (useStockDate) source.startInuseDate else defaultParams.startInuseDate,
        endInuseDate = if (useStockDate) source.endInuseDate else defaultParams.endInuseDate,
    )
    bookStockBillService.setStockKeywordSearchOnly(false)
}

/**
 * Source "x" with supported ["x","y"] gives "x"; a source not in the list, including an empty
 * supported list, gives the fallback.
 */
private fun resolveTransferredSort(
    source: String,
    supported: List<String>,
    fallback: String,
): String {
    return if (source in supported) source else fallback
}

/**
 * 消费售车回流震动标记。
 * 标记保存在以下键中：
 *  - cashbookForceSoldReturnShakeToken
 *  - cashbookForceSoldReturnShakeBillId
 *  - cashbookForceSoldReturnShakeBookId
 * 这里读取并立即清空，避免重复触发震动。
 */
private fun consumeSoldReturnShakeFlag(state: BookPageState) {
    // A missing, non-numeric or non-positive token does nothing.
    val storage = StorageUtil.getInstance()
    val token = (storage.getSync("cashbookForceSoldReturnShakeToken", 0L) as? Number)?.toLong() ?: 0L
    if (token <= 0L) return

    // All three keys are cleared before the dedupe check, so a flag is consumed even when the
    // shake itself is dropped; the bill and book ids are cleared without being read.
    storage.put("cashbookForceSoldReturnShakeToken", 0L)
    storage.put("cashbookForceSoldReturnShakeBillId", 0L)
    storage.put("cashbookForceSoldReturnShakeBookId", 0L)

    val now = System.currentTimeMillis()
    if (now - state.lastItemReturnShakeAt < ITEM_RETURN_SHAKE_DEDUPE_MS) return
    state.lastItemReturnShakeAt = now
    state.cashbookItemReturnShakeSignal = now
}

/**
 * Despite the name, this runs one delayed pass and returns.
 */
private suspend fun reminderChecksLoop(scope: CoroutineScope, isRunning: () -> Boolean, onStateChange: (Boolean) -> Unit) {
    delay(400)
    runReminderChecks(scope, isRunning, onStateChange)
}

/**
 * Suspends for as long as initAlarmWithRefresh does; it is launched in its own coroutine at first
 * entry.
 */
private suspend fun tipsLoop() = initAlarmWithRefresh()

/**
 * The check and set happen before launching, so a second call sees the flag already set. The
 * finally block clears it even if a check throws or the coroutine is cancelled.
 */
private fun runReminderChecks(
    scope: CoroutineScope,
    isRunning: () -> Boolean,
    setRunning: (Boolean) -> Unit,
) {
    if (isRunning()) return
    setRunning(true)
    scope.launch {
        try {
            alarmService.checkSalePeriod()
            alarmService.checkTodayTips()
        } finally {
            setRunning(false)
        }
    }
}

/**
 * Accepts a Boolean, any Number (nonzero means true) and the strings "true" or "1", matched
 * case-sensitively. Other strings, such as "TRUE" or "false", give false rather than the default;
 * other types give the default.
 */
internal fun readBookBoolean(key: String, defaultValue: Boolean): Boolean {
    val value = StorageUtil.getInstance().getSync(key, defaultValue)
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> defaultValue
    }
}

/**
 * A numeric string is parsed; an unparsable string or any other type gives the default.
 */
internal fun readBookFloat(key: String, defaultValue: Float): Float {
    val value = StorageUtil.getInstance().getSync(key, defaultValue)
    return when (value) {
        is Number -> value.toFloat()
        is String -> value.toFloatOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Non-map payloads, including null, become an empty map, so every lookup falls back to its
 * default.
 */
private fun asBookEventMap(value: Any?): Map<String, Any?> {
    return value as? Map<String, Any?> ?: emptyMap()
}

/**
 * Null gives the default; other non-strings use toString, so 42 becomes "42".
 */
private fun Any?.bookAsString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        null -> defaultValue
        else -> toString()
    }
}

/**
 * Unlike readBookBoolean, "true" matches case-insensitively here. Any other string, such as "yes",
 * gives false, not the default; null gives the default.
 */
private fun Any?.bookAsBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> equals("true", ignoreCase = true) || this == "1"
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3; strings must parse as whole numbers, otherwise the
 * default is returned.
 */
private fun Any?.bookAsLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt(), so a Long outside the Int range keeps only its low 32 bits; null and
 * unparsable strings give the default.
 */
private fun Any?.bookAsInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}
