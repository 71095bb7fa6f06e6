/*
 * Renders a statistics screen for one book as a six-page swipeable pager with a matching
 * scrollable tab bar, where each page hosts its own statistics panel. The book id and a starting
 * tab come from route params. On the first visit per book, permissions are refreshed and the start
 * tab is moved to one the user may view. The chosen tab and the permission are then kept in
 * process-wide maps keyed by book id. Tab clicks and pager swipes both pass through applyTabIndex,
 * and two effects keep the pager and activeTabIndex in step. The standalone page wrapper decides
 * when resetStatisticsTabCache wipes these maps and bumps the pager key generation.
 */
package cn.valrorio.book.pages.book.statistics.statistics

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.profits.bills.resetStatisticsProfitsBillsCache
import cn.valrorio.book.pages.book.statistics.profits.profits.resetStatisticsProfitsCache
import cn.valrorio.book.pages.book.statistics.statistics.components.all.CashbookStatisticsAllPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.all.resetAllStatisticsPanelCache
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.CashbookStatisticsComplexPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.resetComplexStatisticsPanelCache
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.CashbookStatisticsDailyPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.resetDailyStatisticsPanelCache
import cn.valrorio.book.pages.book.statistics.statistics.components.history.CashbookStatisticsHistoryPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.history.resetHistoryStatisticsPanelCache
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.CashbookStatisticsSoldPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.resetSoldStatisticsPanelCache
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.CashbookStatisticsStockPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.resetStockStatisticsPanelCache
import cn.valrorio.book.pages.home.components.preloadDailyItemResources
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.StandardTabItem
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.preloadSoldItemResources
import cn.valrorio.common.components.preloadStockItemResources
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Volatile
var statisticsPageExitInProgress: Boolean = false

// Bumped on every cache reset so pager pages are recreated with fresh keys.
private var statisticsPageSessionGeneration = 0L

/**
 * Order is significant: the list index selects the panel in StatisticsTabContent,
 * resolveInitialTabIndex returns 1 and 4 against it, and the tab-bar scroll effect treats indices
 * from 4 up as far right. Each eventKey is fired whenever its tab becomes active.
 */
private val statisticsTabs = listOf(
    StatisticsTab("库存", "statistics-stock-show"),
    StatisticsTab("已售", "statistics-sold-show"),
    StatisticsTab("全部车辆", "statistics-all-show"),
    StatisticsTab("库存历史", "statistics-history-show"),
    StatisticsTab("日常记账", "statistics-daily-show"),
    StatisticsTab("综合统计", "statistics-complex-show")
)

/**
 * Shown by StatisticsTipDialog in list order, each entry as a title line followed by its content
 * line.
 */
private val statisticsTips = listOf(
    StatisticsTip("库存已售总计：", "是统计期间内选择的所有车辆（包括已售和库存）;"),
    StatisticsTip("库存已售结余：", "是统计期间内所选车辆的总收入-总成本;"),
    StatisticsTip("最大库存车辆：", "是统计期间内某天库存车辆最大值;"),
    StatisticsTip("最大库存成本：", "是统计期间内某天库存车辆成本的最大值;"),
    StatisticsTip("库存周转率：", "统计期间内所选已售车辆÷平均库存车辆÷统计期间天数×30天×100%;"),
    StatisticsTip("资金周转率：", "统计期间内所选车辆的总销售额÷平均库存成本÷统计期间天数×30天×100%;")
)

/**
 * Last selected tab per book id. It survives leaving and re-entering the panel until
 * resetStatisticsTabCache clears it.
 */
private val statisticsActiveTabIndexCache = mutableMapOf<Long, Int>()

/**
 * Permission per book id. A hit makes the panel start as initialized and skip the permission
 * refresh.
 */
private val statisticsPermissionCache = mutableMapOf<Long, StatisticsBookPermissionState>()

/**
 * Called once, from the remember block of the standalone page, when that page enters composition.
 */
fun beginStatisticsPageSession() {
    statisticsPageExitInProgress = false
}

// Clears the remembered tab and permission state of this page and of every statistics panel.
fun resetStatisticsTabCache() {
    // The exit flag is raised before any panel cache is cleared and stays raised until the next
    // beginStatisticsPageSession.
    statisticsPageExitInProgress = true
    statisticsPageSessionGeneration += 1L
    statisticsActiveTabIndexCache.clear()
    statisticsPermissionCache.clear()
    resetStockStatisticsPanelCache()
    resetSoldStatisticsPanelCache()
    resetAllStatisticsPanelCache()
    resetHistoryStatisticsPanelCache()
    resetDailyStatisticsPanelCache()
    resetComplexStatisticsPanelCache()
    resetStatisticsProfitsCache()
    resetStatisticsProfitsBillsCache()
}

/**
 * Forwards its arguments unchanged to CashbookStatisticsStatisticsPage.
 */
@Composable
fun BookStatisticsStatisticsStatisticsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsStatisticsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Wraps the panel as a standalone route and tells three exits apart. An explicit back, from the
 * system or from the panel, resets the caches and calls onBack. Navigation to a child route keeps
 * the caches, so coming back restores the tab and permission. Any other removal from composition
 * resets the caches.
 */
@Composable
fun CashbookStatisticsStatisticsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The remember block runs only when the page first enters composition, so a new session starts
    // once per visit rather than on every recomposition.
    val standaloneNavigationLifecycle = remember {
        beginStatisticsPageSession()
        StatisticsStandaloneNavigationLifecycle()
    }

    // The guard ensures that a system back and a panel back, or repeated presses, reset the caches
    // and call onBack only once.
    fun leaveStandalonePage() {
        if (standaloneNavigationLifecycle.explicitExit) return
        standaloneNavigationLifecycle.explicitExit = true
        resetStatisticsTabCache()
        onBack()
    }

    // Marks the exit as child navigation so the dispose handler below leaves the caches intact.
    fun navigateFromStandalonePage(route: String, routeParams: Map<String, Any?>) {
        standaloneNavigationLifecycle.childNavigation = true
        onNavigate(route, routeParams)
    }

    BackHandler(enabled = true) {
        leaveStandalonePage()
    }
    // Keyed on Unit, so onDispose runs only when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            val lifecycle = standaloneNavigationLifecycle
            if (!lifecycle.explicitExit && !lifecycle.childNavigation) {
                resetStatisticsTabCache()
            }
        }
    }
    CashbookStatisticsPanel(
        params = params,
        onBack = ::leaveStandalonePage,
        onNavigate = ::navigateFromStandalonePage
    )
}

/**
 * Plain vars, not Compose state: changing them never recomposes. They are read only from the
 * callbacks and from onDispose.
 */
private data class StatisticsStandaloneNavigationLifecycle(
    var explicitExit: Boolean = false,
    var childNavigation: Boolean = false
)

/**
 * Hosts the six statistics panels for one book. It resolves the book and start tab from params,
 * loads and checks permissions once per book, and keeps activeTabIndex, the pager and the tab bar
 * in agreement.
 */
@Composable
fun CashbookStatisticsPanel(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val logger = remember { Logger("CashbookStatisticsPanel") }
    // A non-positive id from params falls back to bookService.bookId. For example, {"data":
    // {"bookId": "12"}} gives 12, and empty params give the service's current book.
    val requestedBookId = resolveBookIdFromParams(params)
    val activeBookId = remember(requestedBookId) {
        if (requestedBookId > 0L) requestedBookId else bookService.bookId
    }
    // Read once per book. Null means permission has not yet been loaded in this session.
    val cachedBookPermission = remember(activeBookId) {
        statisticsPermissionCache[activeBookId]
    }
    val control = remember(params) { resolveStatusFromParams(params) }
    val sessionGeneration = statisticsPageSessionGeneration
    val cachedActiveTab = remember(activeBookId) { statisticsActiveTabIndexCache[activeBookId] }
    // Precedence is the cached tab first, then the status param, then 0. With no cache: status
    // "已售" gives 1, an unknown status gives 0, and an empty status gives 0 without calling
    // resolveInitialTabIndex.
    val initialActiveTab = cachedActiveTab
        ?: if (control.isEmpty()) 0 else resolveInitialTabIndex(params)
    // Clamped into 0..5 so the pager never receives an out-of-range initial page.
    val pagerInitialPage = initialActiveTab.coerceIn(0, statisticsTabs.lastIndex)
    val pagerState = rememberPagerState(
        initialPage = pagerInitialPage,
        pageCount = { statisticsTabs.size }
    )
    val topTabScrollState = rememberScrollState()
    // This is the selection that the tab bar and the pager both follow. Keying on control means a
    // new status param resets it to pagerInitialPage.
    val activeTabIndex = remember(activeBookId, control) {
        mutableIntStateOf(pagerInitialPage)
    }
    val bookPermission = remember(activeBookId) {
        mutableStateOf(cachedBookPermission ?: StatisticsBookPermissionState())
    }
    // Starts true on a permission cache hit. It gates both the pager-sync effect and each panel's
    // active flag, so no panel is active before permission is known.
    val initialized = remember(activeBookId) { mutableStateOf(cachedBookPermission != null) }
    // Set by the "statistics-showTip" event and cleared by the dialog's onClose.
    val editDialog = remember { mutableStateOf(false) }

    // Runs once per context, before any panel needs the item resources.
    LaunchedEffect(context) {
        preloadStockItemResources(context)
        preloadSoldItemResources(context)
        preloadDailyItemResources(context)
    }

    // One controller per keyboard-using panel; the complex panel gets none. They are hoisted here
    // so that the KeyboardCustom overlays sit at Box level above the pager rather than inside a
    // page.
    val stockController = remember { KeyboardCustomController() }
    val soldController = remember { KeyboardCustomController() }
    val allController = remember { KeyboardCustomController() }
    val historyController = remember { KeyboardCustomController() }
    val dailyController = remember { KeyboardCustomController() }

    // Skipped entirely when permission came from the cache. Otherwise refresh = true re-fetches
    // permissions before reading them. If anything throws, the error is logged and bookPermission
    // keeps its previous value. The finally block still sets initialized, including after the
    // early return below.
    LaunchedEffect(activeBookId) {
        if (!initialized.value) {
            try {
                val permission = refreshBookPermission(activeBookId, refresh = true)
                bookPermission.value = permission
                statisticsPermissionCache[activeBookId] = permission
                val activeControl = resolveStatusFromParams(params)
                val resolvedActiveTab = statisticsActiveTabIndexCache[activeBookId]
                    ?: if (activeControl.isEmpty()) 0 else resolveInitialTabIndex(params)
                    // The cached or param-derived index is clamped first, then replaced by the first
                    // permitted tab (0 when none is) if the book's permission forbids that tab; the
                    // result is written back to the tab cache so a later visit starts on an allowed tab.
                    val permittedActiveTab = resolvedActiveTab.coerceIn(0, statisticsTabs.lastIndex)
                    val resolvedAccessibleActiveTab = if (
                        permission.canViewTab(permittedActiveTab)
                    ) {
                        permittedActiveTab
                    } else {
                        statisticsTabs.indices.firstOrNull { permission.canViewTab(it) } ?: 0
                    }
                    activeTabIndex.intValue = resolvedAccessibleActiveTab
                    statisticsActiveTabIndexCache[activeBookId] = resolvedAccessibleActiveTab
                // Reaching here means the user cannot view any tab; the panel then leaves through
                // onBack instead of showing an empty page.
                if (!permission.canViewTab(resolvedAccessibleActiveTab)) {
                    onBack()
                    return@LaunchedEffect
                }
                // Wrapped in runCatching so that a failing behaviour log does not reach the outer
                // catch or affect tab selection.
                runCatching {
                    withContext(Dispatchers.IO) {
                        systemService.reportBehaviorLog("查看", "详细统计")
                    }
                }
            } catch (error: Exception) {
                logger.error("[CashbookStatisticsPanel] initialize failed", error.message ?: error)
            } finally {
                initialized.value = true
            }
        }
    }

    // Returns false, without changing anything, for an index outside 0..5 or a tab the permission
    // forbids; the denial toast is optional. On success it updates both activeTabIndex and the
    // per-book cache. Tab clicks ignore the result, while the pager-settle effect uses it to snap
    // back.
    fun applyTabIndex(index: Int, reportFailure: Boolean): Boolean {
        if (index !in statisticsTabs.indices) return false
        if (!bookPermission.value.canViewTab(index)) {
            if (reportFailure) {
                Uni.showFailToast(tabPermissionDeniedMessage(index))
            }
            return false
        }
        activeTabIndex.intValue = index
        statisticsActiveTabIndexCache[activeBookId] = index
        return true
    }

    // Runs on every change of activeTabIndex, including the initial value. It jumps the pager
    // without animation, fires the tab's event, and scrolls the tab bar: indices 0–3 scroll to 0,
    // and 4 and 5 scroll to 180 px.
    LaunchedEffect(activeTabIndex.intValue) {
        if (pagerState.currentPage != activeTabIndex.intValue) {
            pagerState.scrollToPage(activeTabIndex.intValue)
        }
        EventUtil.fire(statisticsTabs[activeTabIndex.intValue].eventKey, null)
        topTabScrollState.animateScrollTo(if (activeTabIndex.intValue < 4) 0 else 180)
    }

    // Carries swipes from the pager back into state. A settled page that differs from the
    // selection is checked through applyTabIndex, and a refused page scrolls the pager back.
    // Because initialized is a key, a page settled before initialization is checked once
    // initialization finishes.
    LaunchedEffect(pagerState.settledPage, initialized.value) {
        if (!initialized.value) return@LaunchedEffect
        if (pagerState.settledPage != activeTabIndex.intValue) {
            Uni.hideKeyboard()
            val applied = applyTabIndex(pagerState.settledPage, reportFailure = true)
            if (!applied) {
                pagerState.scrollToPage(activeTabIndex.intValue)
            }
        }
    }

    // The subscription lives only while the panel is composed and is removed on dispose.
    DisposableEffect(Unit) {
        val sub = EventUtil.on("statistics-showTip") {
            editDialog.value = true
        }
        onDispose { EventUtil.off(sub) }
    }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Shares topTabScrollState with the effect above, which scrolls it programmatically.
            StatisticsTopTabBar(
                activeTabIndex = activeTabIndex.intValue,
                onTabClick = { index ->
                    Uni.hideKeyboard()
                    applyTabIndex(index, reportFailure = true)
                },
                modifier = Modifier.horizontalScroll(topTabScrollState)
            )
            // sessionGeneration is read at composition. After a reset, pages compose under a new
            // key, so each panel's remembered state is discarded rather than reused.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_FFFFFF))
            ) { page ->
                key(sessionGeneration, page) {
                    StatisticsTabContent(
                        page = page,
                        bookId = activeBookId,
                        active = initialized.value && page == activeTabIndex.intValue,
                        onNavigate = onNavigate,
                        stockKeyboardController = stockController,
                        soldKeyboardController = soldController,
                        allKeyboardController = allController,
                        historyKeyboardController = historyController,
                        dailyKeyboardController = dailyController
                    )
                }
            }
        }

        // Drawn after the Column, so in the Box's z-order the keyboards appear above the pager
        // content.
        KeyboardCustom(controller = stockController)
        KeyboardCustom(controller = soldController)
        KeyboardCustom(controller = allController)
        KeyboardCustom(controller = historyController)
        KeyboardCustom(controller = dailyController)

        // Placed last in the Box, so the dialog covers the tab bar, the pager and the keyboards.
        if (editDialog.value) {
            StatisticsTipDialog(
                list = statisticsTips,
                onClose = { editDialog.value = false }
            )
        }
    }
}

/**
 * A non-positive bookId falls back to bookService.bookId. If that is also non-positive, a default
 * state is returned without calling the service. Only the permission refresh is moved to the IO
 * dispatcher; getBook runs on the caller's dispatcher.
 */
private suspend fun refreshBookPermission(
    bookId: Long,
    refresh: Boolean
): StatisticsBookPermissionState {
    val resolvedBookId = if (bookId > 0L) bookId else bookService.bookId
    if (resolvedBookId <= 0L) return StatisticsBookPermissionState()
    if (refresh) {
        withContext(Dispatchers.IO) {
            bookService.refreshPermissions(resolvedBookId)
        }
    }
    return parseBookPermission(bookService.getBook(resolvedBookId), resolvedBookId)
}

/**
 * A missing book yields a state that carries only bookId. The role is trimmed so surrounding
 * whitespace does not break the exact comparison in isBookAdmin.
 */
private fun parseBookPermission(book: Book?, bookId: Long): StatisticsBookPermissionState {
    if (book == null) return StatisticsBookPermissionState(bookId = bookId)
    return StatisticsBookPermissionState(
        bookId = bookId,
        bookRole = book.bookRole.trim(),
        getStatistics = book.getStatistics,
        dailyModify = book.dailyModify,
        dailyOwnerGet = book.dailyOwnerGet
    )
}

/**
 * An exact match against the one role literal checked in this file.
 */
private fun StatisticsBookPermissionState.isBookAdmin(): Boolean {
    return bookRole == "管理员"
}

/**
 * Governs every tab except the daily one: the user needs the matching role or getStatistics.
 */
private fun StatisticsBookPermissionState.canViewVehicleStatistics(): Boolean {
    return isBookAdmin() || getStatistics
}

/**
 * Governs the daily tab: any one of the role, dailyModify or dailyOwnerGet is enough.
 */
private fun StatisticsBookPermissionState.canViewDailyStatistics(): Boolean {
    return isBookAdmin() || dailyModify || dailyOwnerGet
}

/**
 * Chooses the rule by tab label, not by index. canViewTab(4) uses the daily rule, and an
 * out-of-range index such as 9 gets null text and falls to the vehicle rule.
 */
private fun StatisticsBookPermissionState.canViewTab(index: Int): Boolean {
    return when (statisticsTabs.getOrNull(index)?.text) {
        "日常记账" -> canViewDailyStatistics()
        else -> canViewVehicleStatistics()
    }
}

/**
 * Uses the same label test as canViewTab, so the toast names the permission that was actually
 * missing.
 */
private fun tabPermissionDeniedMessage(index: Int): String {
    return when (statisticsTabs.getOrNull(index)?.text) {
        "日常记账" -> "您暂无权限查看日常记账详细统计，请联系账本管理员开通权限"
        else -> "您暂无权限查看车辆详细统计，请联系账本管理员开通权限"
    }
}

/**
 * The returned indices must match the positions of those labels in statisticsTabs.
 */
private fun resolveInitialTabIndex(params: Map<String, Any?>): Int {
    return when (resolveStatusFromParams(params)) {
        "已售" -> 1
        "日常记账" -> 4
        else -> 0
    }
}

/**
 * A top-level "status" that is non-blank after trimming wins; otherwise params["data"]["status"]
 * is used. Numbers and booleans are stringified, and any other type becomes empty.
 */
private fun resolveStatusFromParams(params: Map<String, Any?>): String {
    val direct = params["status"]?.toRouteText().orEmpty().trim()
    if (direct.isNotEmpty()) return direct
    val nested = params["data"] as? Map<*, *>
    return nested?.get("status")?.toRouteText().orEmpty().trim()
}

/**
 * Checks bookId, then data.bookId, then book.bookId, and the first positive value wins. The last
 * lookup may return 0 or a negative value, which callers treat as absent. Example: {"bookId":
 * "abc", "data": {"bookId": 7}} gives 7.
 */
private fun resolveBookIdFromParams(params: Map<String, Any?>): Long {
    val direct = params["bookId"].toRouteLong()
    if (direct > 0L) return direct

    val nestedData = params["data"] as? Map<*, *>
    val nestedDataBookId = nestedData?.get("bookId").toRouteLong()
    if (nestedDataBookId > 0L) return nestedDataBookId

    val nestedBook = params["book"] as? Map<*, *>
    return nestedBook?.get("bookId").toRouteLong()
}

private fun Any?.toRouteText(): String {
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> ""
    }
}

/**
 * Numbers are truncated by toLong, so 3.9 gives 3. Strings that toLongOrNull rejects, including
 * ones with surrounding spaces, give 0.
 */
private fun Any?.toRouteLong(): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: 0L
        else -> 0L
    }
}

/**
 * A fixed 35dp row. Only the first tab gets the wider 10dp start padding, and the selected tab
 * receives the highlight colour.
 */
@Composable
private fun StatisticsTopTabBar(
    activeTabIndex: Int,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(35.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        statisticsTabs.forEachIndexed { index, tab ->
            StandardTabItem(
                title = tab.text,
                selected = activeTabIndex == index,
                indicatorWidth = 30.dp,
                startPadding = if (index == 0) 10.dp else 5.dp,
                onClick = { onTabClick(index) },
                first = index == 0,
                selectedTextColor = colorResource(R.color.color_C40000)
            )
        }
    }
}

/**
 * Maps a pager page to its panel. The sold panel's onNavigate receives nullable data, so null is
 * replaced with an empty map. The daily panel takes the same values under different parameter
 * names. Any page outside 0..5 renders an empty Box.
 */
@Composable
private fun StatisticsTabContent(
    page: Int,
    bookId: Long,
    active: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    stockKeyboardController: KeyboardCustomController,
    soldKeyboardController: KeyboardCustomController,
    allKeyboardController: KeyboardCustomController,
    historyKeyboardController: KeyboardCustomController,
    dailyKeyboardController: KeyboardCustomController
) {
    when (page) {
        0 -> CashbookStatisticsStockPanel(
            modifier = Modifier.fillMaxSize(),
            bookId = bookId,
            onNavigate = onNavigate,
            active = active,
            keyboardController = stockKeyboardController
        )
        1 -> CashbookStatisticsSoldPanel(
            modifier = Modifier.fillMaxSize(),
            bookId = bookId,
            onNavigate = { route, data -> onNavigate(route, data.orEmpty()) },
            active = active,
            keyboardController = soldKeyboardController
        )
        2 -> CashbookStatisticsAllPanel(
            modifier = Modifier.fillMaxSize(),
            bookId = bookId,
            onNavigate = onNavigate,
            active = active,
            keyboardController = allKeyboardController
        )
        3 -> CashbookStatisticsHistoryPanel(
            modifier = Modifier.fillMaxSize(),
            bookId = bookId,
            onNavigate = onNavigate,
            active = active,
            keyboardController = historyKeyboardController
        )
        4 -> CashbookStatisticsDailyPanel(
            modifier = Modifier.fillMaxSize(),
            activeBookId = bookId,
            onNavigate = onNavigate,
            isPageActive = active,
            customController = dailyKeyboardController
        )
        5 -> CashbookStatisticsComplexPanel(
            modifier = Modifier.fillMaxSize(),
            bookId = bookId,
            active = active,
            onNavigate = onNavigate
        )
        else -> Box(modifier = Modifier.fillMaxSize())
    }
}

/**
 * A full-screen scrim with a centred card. Tapping the scrim or the confirm row calls onClose,
 * which clears editDialog in the panel.
 */
@Composable
private fun StatisticsTipDialog(list: List<StatisticsTip>, onClose: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D000000))
            .clickable { onClose() },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(bottom = 25.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(
                    enabled = false,
                    onClick = {}
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Font sizes pass through displayService.getFontSize, so the dialog follows the app's
            // display scaling rather than fixed sp values.
            Text(
                text = "统计说明",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp, bottom = 15.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(17f).sp,
                textAlign = TextAlign.Center
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                list.forEach {
                    Text(
                        text = it.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp, bottom = 2.dp),
                        color = colorResource(R.color.color_C40000),
                        fontSize = displayService.getFontSize(13f).sp
                    )
                    Text(
                        text = it.content,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        color = colorResource(R.color.color_454545),
                        fontSize = displayService.getFontSize(13f).sp
                    )
                }
            }
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clickable { onClose() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(17f).sp
                )
            }
        }
    }
}
