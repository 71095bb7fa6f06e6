/*
 * Shows a four-tab statistics screen for one book. A bottom tab row and a horizontal pager switch
 * between the statistics, profit, analysis and investment panels, and each switch is checked
 * against the book's rights. The book id comes from the params or the current book. When a child
 * page opens, a per-book map keeps the status, tab, rights and load flag, so a returning
 * composition restores them and then drops the entry. refreshBookAndGuard reloads the rights and
 * picks a tab the user may see, or leaves the page with a toast when there is none.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.analysis.CashbookStatisticsAnalysisPanel
import cn.valrorio.book.pages.book.statistics.investment.investment.BookStatisticsInvestmentInvestmentInvestmentPage
import cn.valrorio.book.pages.book.statistics.profits.profits.CashbookStatisticsProfitsPanel
import cn.valrorio.book.pages.book.statistics.statistics.CashbookStatisticsPanel
import cn.valrorio.book.pages.book.statistics.statistics.resetStatisticsTabCache
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pager page n and tab index n refer to the same entry, so this order must match the when branches
 * below and canViewTab, where index 0 has its own rule.
 */
private val statisticsAnalysisTabs = listOf(
    StatisticsTabItem("统计", R.drawable.statistics_tab_statistics, R.drawable.statistics_tab_statistics_active),
    StatisticsTabItem("利润", R.drawable.statistics_tab_profit, R.drawable.statistics_tab_profit_active),
    StatisticsTabItem("分析", R.drawable.statistics_tab_analysis, R.drawable.statistics_tab_analysis_active),
    StatisticsTabItem("投资", R.drawable.statistics_tab_investment, R.drawable.statistics_tab_investment_active),
)

// Per book, the page state kept while a child page is open, so the return trip restores it.
private val statisticsAnalysisPageCache = mutableMapOf<Long, StatisticsAnalysisPageCache>()

@Composable
fun BookStatisticsStatisticsAnalysisStatisticsAnalysisPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("StatisticsAnalysisPage") }
    val scope = rememberCoroutineScope()
    // Accepts a positive numeric or numeric-string id, so 12 and "12" both give 12L, while 0,
    // "-3", "abc" or a missing key fall back to bookService.bookId.
    val cacheBookId = remember(params) {
        (params["bookId"] as? Number)?.toLong()?.takeIf { it > 0L }
            ?: params["bookId"]?.toString()?.toLongOrNull()?.takeIf { it > 0L }
            ?: bookService.bookId
    }
    // Read during composition, before the LaunchedEffect below removes the entry, so every
    // restored value below is taken from it first.
    val cached = remember(cacheBookId) { statisticsAnalysisPageCache[cacheBookId] }
    val navigationLifecycle = remember { StatisticsAnalysisNavigationLifecycle() }
    // Kept state wins over params; with neither, status is the empty string.
    val status = remember { mutableStateOf(cached?.status ?: params["status"]?.toString().orEmpty()) }
    val activeTabIndex = remember { mutableIntStateOf(cached?.activeTabIndex ?: 0) }
    val bookPermission = remember { mutableStateOf(cached?.permission ?: StatisticsPermissionState()) }
    val initialized = remember { mutableStateOf(cached?.initialLoadCompleted ?: false) }
    // A restored page shows its content at once with swipes enabled; a fresh entry shows the
    // skeleton until the refresh's finally block flips both flags.
    val contentReady = remember { mutableStateOf(cached != null) }
    val skeletonVisible = remember { mutableStateOf(cached == null) }
    val guardRefreshing = remember { mutableStateOf(false) }
    val leavingPage = remember { mutableStateOf(false) }
    val tabSwitching = remember { mutableStateOf(false) }
    val refreshPermissionOnResume = remember { mutableStateOf(false) }
    val permissionClickInProgress = remember { mutableStateOf(false) }
    val permissionTapFeedback = remember { mutableStateOf(false) }
    val permissionTapFeedbackSignal = remember { mutableIntStateOf(0) }
    // Starts on the restored tab; the page count is fixed to the tab list's size.
    val pagerState = rememberPagerState(initialPage = activeTabIndex.intValue) { statisticsAnalysisTabs.size }
    // Rebuilt only when the book id changes, and given the same states refreshBookAndGuard takes.
    val bookRefreshObserver = remember(cacheBookId) {
        BookRefreshObserver(
            cacheBookId, pagerState, logger, guardRefreshing, bookPermission, activeTabIndex, navigationLifecycle,
            onBack, leavingPage, initialized, contentReady, skeletonVisible
        )
    }

    // Guarded by leavingPage so a double back press calls onBack once; explicitExit and the
    // cleared cache tell this exit apart from opening a child.
    fun leavePage() {
        if (leavingPage.value) return
        leavingPage.value = true
        navigationLifecycle.explicitExit = true
        clearPageTabCache(cacheBookId)
        onBack()
    }

    // Drops the consumed entry so a later fresh entry starts clean, then runs the observer; both
    // steps run again for each new book id.
    LaunchedEffect(cacheBookId) {
        statisticsAnalysisPageCache.remove(cacheBookId)
        bookRefreshObserver.run()
    }
    // Swipes: once the pager settles on another page, the switch is checked like a tab click.
    LaunchedEffect(pagerState) {
        TabFilterFlow(snapshotFlow { pagerState.isScrollInProgress to pagerState.currentPage }).collect(
            TabSwitchCollector(pagerState, activeTabIndex, bookPermission, navigationLifecycle, onBack, leavingPage, cacheBookId, tabSwitching)
        )
    }
    // Keyed on the signal, so each tap restarts this effect and cancels the previous run.
    LaunchedEffect(permissionTapFeedbackSignal.intValue) {
        PermissionTapFeedbackReset(permissionTapFeedbackSignal, permissionTapFeedback).run()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME matters: the return from a child ends childNavigation, and the observer
        // runs again only when refreshPermissionOnResume was set.
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            navigationLifecycle.childNavigation = false
            if (refreshPermissionOnResume.value) {
                refreshPermissionOnResume.value = false
                scope.launch { bookRefreshObserver.run() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The disposal result gets the owner, observer, navigation flags and book id.
        StatisticsAnalysisPageDispose(lifecycleOwner, observer, navigationLifecycle, cacheBookId)
    }
    // System back takes the same single-shot path as the bar's back arrow.
    BackHandler { leavePage() }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        // The title follows activeTabIndex, not pagerState.currentPage, so it changes only when a
        // switch is accepted; the right text turns grey while permissionTapFeedback is true.
        NavBar(
            title = statisticsAnalysisTabs[activeTabIndex.intValue].text,
            onBackClick = { leavePage() },
            rightText = "权限",
            rightTextColor = colorResource(if (permissionTapFeedback.value) R.color.color_888888 else R.color.color_111111),
            onRightClick = {
                if (permissionClickInProgress.value) return@NavBar
                permissionClickInProgress.value = true
                permissionTapFeedback.value = true
                permissionTapFeedbackSignal.intValue += 1
                scope.launch {
                    // permissionClickInProgress is only set in this lambda and handed on, so
                    // further taps are ignored for as long as it stays true.
                    statisticsAnalysisPermissionClick(
                        bookPermission, refreshPermissionOnResume, navigationLifecycle, onNavigate, cacheBookId,
                        initialized, leavingPage, status, activeTabIndex, permissionClickInProgress
                    )
                }
            }
        )
        // Swipes are disabled until the first refresh finishes, and while the skeleton is visible
        // every page draws nothing.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f),
            userScrollEnabled = contentReady.value
        ) { page ->
            if (skeletonVisible.value) return@HorizontalPager
            // Branches are not in page order; only the statistics and investment pages receive
            // onBack, and only the statistics panel receives status.
            when (page) {
                0 -> CashbookStatisticsPanel(
                    params = mapOf("bookId" to cacheBookId, "status" to status.value),
                    onBack = { leavePage() },
                    onNavigate = { route, routeParams ->
                        navigateToChild(navigationLifecycle, onNavigate, cacheBookId, initialized, leavingPage, status, activeTabIndex, bookPermission, route, routeParams)
                    }
                )
                // The investment tab draws the investment page (pages/book/statistics/investment/investment), whose
                // records open their own pages.
                3 -> BookStatisticsInvestmentInvestmentInvestmentPage(
                    params = mapOf("bookId" to cacheBookId),
                    onBack = { leavePage() },
                    onNavigate = { route, routeParams ->
                        navigateToChild(navigationLifecycle, onNavigate, cacheBookId, initialized, leavingPage, status, activeTabIndex, bookPermission, route, routeParams)
                    }
                )
                // The profit tab: the book's sold cars' profit and its members' shares, whose rows open their pages.
                1 -> CashbookStatisticsProfitsPanel(
                    params = mapOf("bookId" to cacheBookId),
                    onNavigate = { route, routeParams ->
                        navigateToChild(navigationLifecycle, onNavigate, cacheBookId, initialized, leavingPage, status, activeTabIndex, bookPermission, route, routeParams)
                    }
                )
                // The analysis tab: the book's brands, monthly profit, stock cost and turnover, profit rate and sales, and
                // daily income and expense over months.
                2 -> CashbookStatisticsAnalysisPanel(
                    params = mapOf("bookId" to cacheBookId),
                    onNavigate = { route, routeParams ->
                        navigateToChild(navigationLifecycle, onNavigate, cacheBookId, initialized, leavingPage, status, activeTabIndex, bookPermission, route, routeParams)
                    }
                )
                else -> Box(modifier = Modifier.fillMaxSize())
            }
        }
        // The bottom bar sits above the system navigation bar at 50dp; each tab takes an equal
        // share of the width.
        Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).navigationBarsPadding().height(50.dp)) {
            statisticsAnalysisTabs.forEachIndexed { index, tab ->
                val active = index == activeTabIndex.intValue
                Column(
                    modifier = Modifier.weight(1f).fillMaxSize().clickable {
                        scope.launch {
                            // A tap does not set the tab itself; statisticsAnalysisTabSwitch
                            // receives the pager and every guard state.
                            statisticsAnalysisTabSwitch(index, pagerState, bookPermission, navigationLifecycle, onBack, leavingPage, cacheBookId, tabSwitching, activeTabIndex)
                        }
                    },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The active tab uses its active icon and the highlight text color; all others
                    // are grey.
                    Image(painter = painterResource(if (active) tab.activeIcon else tab.icon), contentDescription = tab.text, modifier = Modifier.size(26.dp))
                    Text(text = tab.text, fontSize = 10.sp, color = colorResource(if (active) R.color.color_C40000 else R.color.color_888888))
                }
            }
        }
    }
}

internal fun MutableIntState.currentActiveTab(): Int = intValue

internal fun MutableIntState.currentPermissionTapFeedbackSignal(): Int = intValue

internal fun MutableState<Boolean>.setPermissionTapFeedback(value: Boolean) {
    this.value = value
}

// Drops this page's kept state and that of the statistics panels it hosts.
internal fun clearPageTabCache(cacheBookId: Long) {
    statisticsAnalysisPageCache.remove(cacheBookId)
    resetStatisticsTabCache()
}

/**
 * The rights check compares the trimmed role with the fixed "管理员" string, or accepts the
 * managerRole flag.
 */
internal fun canOpenPermissionSetting(bookPermission: MutableState<StatisticsPermissionState>): Boolean =
    bookPermission.value.bookRole == "管理员" || bookPermission.value.managerRole

/**
 * Any index other than 0 uses the bookDetails rule; for example, a member with only getStatistics
 * sees tab 0 alone, and one with only bookDetails sees tabs 1 to 3.
 */
private fun StatisticsPermissionState.canViewTab(index: Int): Boolean {
    val admin = bookRole == "管理员" || managerRole
    return when (index) {
        0 -> admin || getStatistics || dailyModify || dailyOwnerGet
        else -> admin || bookDetails
    }
}

// Keeps the page state for the return trip, then opens the child page.
internal fun navigateToChild(
    navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    cacheBookId: Long,
    initialized: MutableState<Boolean>,
    leavingPage: MutableState<Boolean>,
    status: MutableState<String>,
    activeTabIndex: MutableIntState,
    bookPermission: MutableState<StatisticsPermissionState>,
    route: String,
    params: Map<String, Any?>
) {
    // Ignored once the page is leaving, so no state is cached and no child page is opened during
    // an exit.
    if (leavingPage.value) return
    // Stays true until the next ON_RESUME clears it.
    navigationLifecycle.childNavigation = true
    // Written before onNavigate, so the snapshot exists when this page is composed again on
    // return; it overwrites any earlier entry for the same book.
    statisticsAnalysisPageCache[cacheBookId] = StatisticsAnalysisPageCache(
        status = status.value,
        activeTabIndex = activeTabIndex.intValue,
        permission = bookPermission.value,
        initialLoadCompleted = initialized.value
    )
    onNavigate(route, params)
}

// Returns true when the tab may be shown; it then becomes the active tab.
internal fun handleTabSwitch(
    bookPermission: MutableState<StatisticsPermissionState>,
    navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    onBack: () -> Unit,
    leavingPage: MutableState<Boolean>,
    cacheBookId: Long,
    tabSwitching: MutableState<Boolean>,
    activeTabIndex: MutableIntState,
    index: Int
): Boolean {
    // An out-of-range index, a tap during an exit, or a tap while another switch holds
    // tabSwitching is rejected without a toast.
    if (leavingPage.value || tabSwitching.value || index !in statisticsAnalysisTabs.indices) return false
    val permission = bookPermission.value
    // Before the book's rights are read (bookId 0), a tap is not judged on them: it would find none and leave the page.
    if (permission.bookId == 0L) return false
    // A book whose rights were all taken away is left at once.
    if (statisticsAnalysisTabs.indices.none { permission.canViewTab(it) }) {
        // Same exit steps as leavePage, plus a toast; it returns false because no tab becomes
        // active.
        leavingPage.value = true
        navigationLifecycle.explicitExit = true
        clearPageTabCache(cacheBookId)
        Uni.showToast("您暂无权限查看详细统计，请联系账本管理员开通权限")
        onBack()
        return false
    }
    // For example, index 2 for a non-admin without bookDetails shows a toast naming that tab's
    // text and keeps the current tab.
    if (!permission.canViewTab(index)) {
        Uni.showToast("您暂无权限查看${statisticsAnalysisTabs[index].text}，请联系账本管理员开通权限")
        return false
    }
    // Only activeTabIndex changes here; the caller must move the pager to the index.
    tabSwitching.value = true
    activeTabIndex.intValue = index
    tabSwitching.value = false
    return true
}

// Reloads the book's rights, then shows the page, or leaves it when no tab may be seen.
internal suspend fun Long.refreshBookAndGuard(
    pagerState: PagerState,
    logger: Logger,
    guardRefreshing: MutableState<Boolean>,
    bookPermission: MutableState<StatisticsPermissionState>,
    activeTabIndex: MutableIntState,
    navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    onBack: () -> Unit,
    leavingPage: MutableState<Boolean>,
    initialized: MutableState<Boolean>,
    contentReady: MutableState<Boolean>,
    skeletonVisible: MutableState<Boolean>,
    showLoading: Boolean
) {
    // Skips a call while another refresh is running or the page is leaving, so at most one refresh
    // updates these states at a time.
    if (guardRefreshing.value || leavingPage.value) return
    guardRefreshing.value = true
    // Every showLoading is paired with hideLoading in finally, including after the early return
    // and after errors.
    if (showLoading) Uni.showLoading()
    try {
        val bookId = this
        // Only the rights refresh is moved to the IO dispatcher; getBook then runs on the caller's
        // context.
        withContext(Dispatchers.IO) { bookService.refreshPermissions(bookId) }
        val book = bookService.getBook(bookId)
        // A missing book gives an empty role and all flags false, so no tab passes canViewTab and
        // the page is left below.
        val permission = StatisticsPermissionState(
            bookId = bookId,
            bookRole = book?.bookRole?.trim().orEmpty(),
            managerRole = book?.managerRole ?: false,
            getStatistics = book?.getStatistics ?: false,
            bookDetails = book?.bookDetails ?: false,
            dailyModify = book?.dailyModify ?: false,
            dailyOwnerGet = book?.dailyOwnerGet ?: false
        )
        bookPermission.value = permission
        val firstAllowed = statisticsAnalysisTabs.indices.firstOrNull { permission.canViewTab(it) }
        if (firstAllowed == null) {
            Uni.showToast("您暂无权限查看详细统计，请联系账本管理员开通权限")
            leavingPage.value = true
            navigationLifecycle.explicitExit = true
            clearPageTabCache(bookId)
            onBack()
            return
        }
        // Keeps the current tab if it is still allowed, or else falls back to the lowest allowed
        // index: a non-admin with only getStatistics on tab 3 is moved to tab 0.
        if (!permission.canViewTab(activeTabIndex.intValue)) activeTabIndex.intValue = firstAllowed
        // Brings the pager in line with the chosen tab without animation.
        if (pagerState.currentPage != activeTabIndex.intValue) pagerState.scrollToPage(activeTabIndex.intValue)
        initialized.value = true
    } catch (error: Exception) {
        logger.error("[StatisticsAnalysisPage] refresh failed", error.message ?: error)
        // Only a failure of the first load, while bookId is still 0, leaves the page; later
        // failures keep the rights that were already read. A cancelled coroutine is not treated as
        // a failure.
        if (bookPermission.value.bookId == 0L && error !is CancellationException) {
            Uni.showToast("统计加载失败，请稍后重试")
            leavingPage.value = true
            navigationLifecycle.explicitExit = true
            clearPageTabCache(this)
            onBack()
        }
    } finally {
        if (showLoading) Uni.hideLoading()
        // Runs on success, failure and early exit alike, so the skeleton never stays up and swipes
        // become possible; the guard is released last.
        contentReady.value = true
        skeletonVisible.value = false
        guardRefreshing.value = false
    }
}
