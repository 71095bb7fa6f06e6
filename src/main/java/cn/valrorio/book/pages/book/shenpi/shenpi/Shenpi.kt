/*
 * Renders the approval screen: a nav bar, a tab bar with waiting-count badges and a "批量审批" button,
 * and a two-page pager that holds the expense list (page 0) and the vehicle in/out list (page 1).
 * On first composition it loads the current book's context, then derives both tab permissions from
 * the approval flows, then fetches the in/out waiting count, in that order, because each step
 * reads state written by the one before. MutableState objects created in `Shenpi` are passed down
 * so the lists can report counts and sub-tab status back up. Module-level variables keep the tab
 * index, the route params and the permission result while a child page is open. A flag set before
 * child navigation stops `onDispose` from wiping those caches, and the nav-bar back path clears
 * them together with the related sticky events.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.shenpi.select.resetShenpiSelectPageState
import cn.valrorio.book.pages.book.shenpi.select_churu.resetSelectChuruPageState
import cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list.ChuruList
import cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list.resetChuruListPageState
import cn.valrorio.book.pages.book.shenpi.shenpi.components.list.List
import cn.valrorio.book.pages.book.shenpi.shenpi.components.list.resetShenpiListPageState
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.StandardTabItem
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.resetCashbookApprFilterState
import cn.valrorio.common.models.resetCashbookSelectorContactResults
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// 审批页面常量、路由、API、页面缓存与事件名
private val SHENPI_FILTER_RESULT_EVENTS = listOf(
    "shenpi-waiting.type",
    "shenpi-waiting.item",
    "shenpi-waiting.pay-account",
    "churu-agree.filter"
)
/**
 * Contact-selector result keys that `resetCashbookSelectorContactResults` clears when the page
 * state is reset.
 */
private val SHENPI_CONTACT_RESULT_EVENTS = listOf(
    "shenpi-waiting.proposer",
    "shenpi-agree.approver",
    "churu-waiting.proposer",
    "churu-agree.approver",
    "select-shenpi.proposer",
    "select-shenpi.approver",
    "select-churu.proposer",
    "select-churu.approver"
)
/**
 * Filter keys, contact keys and refresh/approval event names merged into one list. `distinct()`
 * keeps one copy of each name, so the reset loop consumes each sticky event once.
 */
private val SHENPI_STICKY_EVENTS = (SHENPI_FILTER_RESULT_EVENTS + SHENPI_CONTACT_RESULT_EVENTS + listOf(
    "shenpi-waiting.refresh",
    "shenpi-waiting.shenpi",
    "churu-waiting.refresh",
    "churu-waiting.shenpi",
    "churu.signature",
    "refreshShenpi",
    "refreshChuru"
)).distinct()
/**
 * Child routes handed to `onNavigate`: the approval-flow setup page and the two batch-selection
 * pages.
 */
private const val APPROVAL_ROUTE = "pages/book/manage/appr/approval/approval"
private const val SELECT_ROUTE = "pages/book/shenpi/select/select"
private const val SELECT_CHURU_ROUTE = "pages/book/shenpi/select_churu/select_churu"
/**
 * Both endpoints are posted through `getHttpManager()`. `GET_FLOWS_API` is used both for the
 * permission check and before opening flow setup.
 */
private const val GET_FLOWS_API = "apprflow/getFlows"
private const val CHURU_WAITING_API = "bill/churu/getWaiting"
/**
 * `MANAGER_ROLE` is compared with `bookRole` to gate flow setup. `WAITING_STATUS` is the initial
 * sub-tab status and the only status for which batch approval is shown.
 */
private const val MANAGER_ROLE = "管理员"
private const val WAITING_STATUS = "待审批"
/**
 * These file-level caches outlive the composable, so they survive the page leaving composition for
 * a child route. Only `shenpiResetPageState` clears them.
 */
private var lastShenpiActiveTabIndex = 0
private var lastShenpiRouteParams: Map<String, Any>? = null
private var lastShenpiPermissionState: ShenpiPermissionState? = null

/**
 * 审批页面入口。
 * 审批页面主容器。
 * - 统一管理权限、Tab、计数、刷新、账本上下文与子路由跳转
 */
@Composable
fun Shenpi(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // This scope is tied to the composition and runs the permission re-check from the event bus
    // and the flow-setup click.
    val scope = rememberCoroutineScope()
    val localLifecycleOwner = LocalLifecycleOwner.current
    // `rememberUpdatedState` lets long-lived handlers and coroutines always call the newest lambda
    // instead of the one captured on first composition.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // `tag == 1` 或 `isManager` 作为权限接口返回前的初始权限。
    val initialIsManager = remember(params) {
        // A route-level hint used until the flows API answers. For example, `{"tag": "1"}` parses
        // to 1 and gives true, as does `{"isManager": "true"}`; an empty map gives false.
        asInt(params["tag"], 0) == 1 || asBoolean(params["isManager"], false)
    }
    // This value is read on every recomposition and used as a key, so a book switch invalidates
    // the cached permission below.
    val initialBookId = getBookService().getBookId()
    // 从详情页或其它二级页返回时，保留上一轮权限结果，避免主 Tab / 批量审批按钮闪烁。
    val cachedPermission = remember(params, initialBookId) {
        // The cache is reused only for a positive book id that matches the cached one; otherwise
        // the value is null and the route hint applies.
        lastShenpiPermissionState?.takeIf { initialBookId > 0L && it.bookId == initialBookId }
    }
    // 同一组路由参数返回时恢复上次的 Tab，否则按 `index` 打开对应 Tab。
    val initialTabIndex = remember(params) {
        val requestedTab = asInt(params["index"], 0)
        when {
            // `===` compares map identity. Only the same params instance (returning to the same
            // route entry) restores the last tab; an equal but new map falls through to `index`.
            // `index` 1 opens tab 1, and any other value, such as 5, opens tab 0.
            lastShenpiRouteParams === params -> lastShenpiActiveTabIndex
            requestedTab == 1 -> 1
            else -> 0
        }
    }
    // Keyed on `params`, so new route params reset the selected tab to `initialTabIndex`.
    val activeTabIndex = remember(params) { mutableStateOf(initialTabIndex) }
    // The page count is fixed at 2, matching the two branches of `ShenpiPage`.
    val pagerState = rememberPagerState(initialPage = initialTabIndex, pageCount = { 2 })
    // A cached permission result takes priority over the route hint, so the tabs and the batch
    // button do not flip while the flows request is in flight.
    val isManager = remember(params) { mutableStateOf(cachedPermission?.isManager ?: initialIsManager) }
    val isChuruManager = remember(params) { mutableStateOf(cachedPermission?.isChuruManager ?: initialIsManager) }
    val waitingTab = remember { mutableStateOf(WAITING_STATUS) }
    val churuTab = remember { mutableStateOf(WAITING_STATUS) }
    val waitingCount = remember { mutableStateOf(0) }
    val churuWaitingCount = remember { mutableStateOf(0) }
    val bookId = remember { mutableStateOf(0L) }
    val bookRole = remember { mutableStateOf("") }
    val uptAppr = remember { mutableStateOf(false) }
    // Restore-state callbacks registered by each list. They stay null until the list registers,
    // and the `?.invoke()` calls then do nothing.
    val saveShenpiListReturnState = remember { mutableStateOf<(() -> Unit)?>(null) }
    val saveChuruListReturnState = remember { mutableStateOf<(() -> Unit)?>(null) }
    // 跳转到子页时置位，页面重新可见时清除。
    val preserveStateForChildNavigation = remember { mutableStateOf(false) }
    // 只有当前 Tab 有审批权限、有待审批数据且停留在“待审批”时才显示“批量审批”。
    val showWaiting = if (activeTabIndex.value == 0) {
        isManager.value && waitingCount.value > 0 && waitingTab.value == WAITING_STATUS
    } else {
        isChuruManager.value && churuWaitingCount.value > 0 && churuTab.value == WAITING_STATUS
    }

    // Records the params instance for the identity check above. The tab is overwritten only when
    // the route explicitly carries `index`, so recomposing with params that lack `index` keeps the
    // user's current tab.
    LaunchedEffect(initialTabIndex) {
        lastShenpiRouteParams = params
        if (params.containsKey("index") && activeTabIndex.value != initialTabIndex) {
            // 同页收到新的显式 `index` 时，只刷新 Tab；真正切页动画仍交给下面的监听统一处理。
            activeTabIndex.value = initialTabIndex
        }
    }
    // This is the single place that drives pager animation from `activeTabIndex`. When the pager
    // already sits on that page (after a swipe settles), no animation runs.
    LaunchedEffect(activeTabIndex.value) {
        lastShenpiActiveTabIndex = activeTabIndex.value
        if (pagerState.currentPage != activeTabIndex.value) {
            pagerState.animateScrollToPage(activeTabIndex.value)
        }
    }

    // Runs whenever scrolling starts or stops, and acts only once scrolling has stopped. A tab
    // click has already set `activeTabIndex`, so the settled page equals it and no second refresh
    // fires; only a user swipe reaches `shenpiLoadData` here.
    LaunchedEffect(pagerState.isScrollInProgress) {
        if (pagerState.isScrollInProgress) return@LaunchedEffect
        // 滑动完成后统一收口到这里，避免重复触发 refresh 数据事件。
        val settledIndex = pagerState.currentPage.coerceIn(0, 1)
        if (activeTabIndex.value != settledIndex) {
            activeTabIndex.value = settledIndex
            lastShenpiActiveTabIndex = settledIndex
            shenpiLoadData(activeTabIndex, settledIndex)
        }
    }

    // The steps run in sequence inside one coroutine. The permission call reads `bookId` written
    // by the first step, and the in/out count request picks its proposer from `isChuruManager`
    // written by the second.
    LaunchedEffect(Unit) {
        shenpiLoadBookContext(
            bookId = bookId,
            bookRole = bookRole,
            uptAppr = uptAppr
        )
        shenpiGetPermission(
            bookId = bookId,
            isManager = isManager,
            isChuruManager = isChuruManager
        )
        EventUtil.fire("show-selected-shenpi", emptyMap<String, Any>())
        shenpiRefreshChuruWaitingCountFromApi(
            bookId = bookId,
            isChuruManager = isChuruManager,
            churuWaitingCount = churuWaitingCount
        )
        // 处理进入页面前已挂起的审批刷新事件。
        shenpiConsumePendingApprovalRefresh(activeTabIndex)
    }

    // The handlers below run outside composition and use the remembered state objects directly. On
    // dispose, the caches and sticky events are reset unless a child navigation is pending, so
    // returning from a child page can restore lists and tab.
    DisposableEffect(Unit) {
        // 监听权限刷新与审批刷新事件。
        val getPermissionSub = EventUtil.on("shenpi.getPermission") {
            // The permission refresh is suspending work, so it is launched in the composition
            // scope and is cancelled if the page leaves composition.
            scope.launch {
                shenpiGetPermissionSubscription(
                    bookId = bookId,
                    bookRole = bookRole,
                    uptAppr = uptAppr,
                    isManager = isManager,
                    isChuruManager = isChuruManager
                )
            }
        }
        val refreshShenpiSub = EventUtil.on("refreshShenpi") {
            shenpiRefreshShenpi(activeTabIndex)
        }
        onDispose {
            EventUtil.off(getPermissionSub)
            EventUtil.off(refreshShenpiSub)
            if (!preserveStateForChildNavigation.value) {
                shenpiResetPageState()
            }
        }
    }

    // Keyed on the lifecycle owner, so the observer is re-registered when the owner changes.
    DisposableEffect(localLifecycleOwner) {
        // 页面重新可见时清除子页跳转标记，并处理待刷新的审批事件。
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Clearing the flag on resume means a later dispose that is not a child navigation
                // resets the page state again.
                preserveStateForChildNavigation.value = false
                // Picks up a `refreshShenpi` that was fired sticky while this page was in the
                // background.
                shenpiConsumePendingApprovalRefresh(activeTabIndex)
            }
        }
        localLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            localLifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    BackHandler(enabled = false) { shenpiLeavePage(currentOnBack) }

    Column(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The right-hand action opens approval-flow setup after the book, role and permission
        // checks in `shenpiOnSetApprovalPersonClick`.
        NavBar(
            title = "报销审批",
            rightText = "设置审批流程",
            rightTextColor = colorResource(R.color.color_333333),
            onBackClick = { shenpiLeavePage(currentOnBack) },
            onRightClick = {
                shenpiOnSetApprovalPersonClick(
                    scope = scope,
                    bookId = bookId,
                    bookRole = bookRole,
                    uptAppr = uptAppr,
                    activeTabIndex = activeTabIndex,
                    saveShenpiListReturnState = saveShenpiListReturnState,
                    saveChuruListReturnState = saveChuruListReturnState,
                    preserveState = preserveStateForChildNavigation,
                    onNavigate = currentOnNavigate
                )
            }
        )
        // Badge counts and button visibility come from state that the lists write through their
        // callbacks in `ShenpiPage`.
        ShenpiTabBar(
            activeTabIndex = activeTabIndex.value,
            waitingCount = waitingCount.value,
            churuWaitingCount = churuWaitingCount.value,
            showWaiting = showWaiting,
            onTabClick = { index -> shenpiOnTabClick(activeTabIndex, index) },
            onApprovalAllClick = {
                shenpiOnApprovalAll(
                    activeTabIndex = activeTabIndex,
                    isManager = isManager,
                    saveShenpiListReturnState = saveShenpiListReturnState,
                    saveChuruListReturnState = saveChuruListReturnState,
                    preserveState = preserveStateForChildNavigation,
                    onNavigate = currentOnNavigate,
                    isChuruManager = isChuruManager
                )
            }
        )

        // `beyondViewportPageCount = 1` with two pages keeps both lists composed. Both can
        // therefore register return-state callbacks and report counts even while hidden.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            beyondViewportPageCount = 1
        ) { page ->
            ShenpiPage(
                page = page,
                isManager = isManager,
                waitingTab = waitingTab,
                waitingCount = waitingCount,
                churuTab = churuTab,
                isChuruManager = isChuruManager,
                saveShenpiListReturnState = saveShenpiListReturnState,
                saveChuruListReturnState = saveChuruListReturnState,
                churuCount = churuWaitingCount,
                preserveState = preserveStateForChildNavigation,
                onNavigate = currentOnNavigate
            )
        }
    }
}

/**
 * Maps a pager index to its list. Each list reports its waiting total and current status filter
 * upward into the shared state and routes its own navigation through `shenpiNavigateToChild`. Any
 * other page index renders nothing.
 */
@Composable
private fun ShenpiPage(
    page: Int,
    isManager: MutableState<Boolean>,
    waitingTab: MutableState<String>,
    waitingCount: MutableState<Int>,
    churuTab: MutableState<String>,
    isChuruManager: MutableState<Boolean>,
    saveShenpiListReturnState: MutableState<(() -> Unit)?>,
    saveChuruListReturnState: MutableState<(() -> Unit)?>,
    churuCount: MutableState<Int>,
    preserveState: MutableState<Boolean>,
    onNavigate: State<(String, Map<String, Any>) -> Unit>
) {
    when (page) {
        0 -> List(
            modifier = Modifier.fillMaxSize(),
            isManager = isManager.value,
            onWaitingCountChange = { total -> waitingCount.value = total },
            onShenpiCheckTabChange = { status -> waitingTab.value = status },
            onRegisterShenpiListReturnState = { restoreState -> saveShenpiListReturnState.value = restoreState },
            onNavigate = { route, routeParams ->
                shenpiNavigateToChild(
                    preserveState = preserveState,
                    saveShenpiListReturnState = saveShenpiListReturnState,
                    saveChuruListReturnState = saveChuruListReturnState,
                    onNavigate = onNavigate,
                    route = route,
                    params = routeParams
                )
            }
        )
        1 -> ChuruList(
            modifier = Modifier.fillMaxSize(),
            isManager = isChuruManager.value,
            onWaitingCountChange = { total -> churuCount.value = total },
            onShenpiCheckTabChange = { status -> churuTab.value = status },
            onRegisterChuruListReturnState = { restoreState -> saveChuruListReturnState.value = restoreState },
            onNavigate = { route, routeParams ->
                shenpiNavigateToChild(
                    preserveState = preserveState,
                    saveShenpiListReturnState = saveShenpiListReturnState,
                    saveChuruListReturnState = saveChuruListReturnState,
                    onNavigate = onNavigate,
                    route = route,
                    params = routeParams
                )
            }
        )
    }
}

/**
 * The refresh event fires even when the tapped tab is already active, so re-tapping a tab reloads
 * its list. The page animation is left to the `activeTabIndex` effect.
 */
private fun shenpiOnTabClick(activeTabIndex: MutableState<Int>, index: Int) {
    if (activeTabIndex.value != index) {
        activeTabIndex.value = index
        lastShenpiActiveTabIndex = index
    }
    shenpiLoadData(activeTabIndex, index)
}

/**
 * 审批页面统一缓存 / 状态重置。
 * 同时清空子页面状态、共享 selector 结果和 sticky 事件，避免旧缓存串到新上下文。
 */
private fun shenpiResetPageState() {
    lastShenpiActiveTabIndex = 0
    lastShenpiRouteParams = null
    lastShenpiPermissionState = null
    // Clears the child pages' own caches so a new entry starts from defaults.
    resetShenpiListPageState()
    resetChuruListPageState()
    resetShenpiSelectPageState()
    resetSelectChuruPageState()
    // Clears shared filter and contact selector results stored under the event keys defined above.
    resetCashbookApprFilterState(SHENPI_FILTER_RESULT_EVENTS)
    resetCashbookSelectorContactResults(SHENPI_CONTACT_RESULT_EVENTS)
    // Discards any sticky event still pending, so none is delivered after re-entry.
    SHENPI_STICKY_EVENTS.forEach { eventName ->
        EventUtil.consumeSticky(eventName)
    }
}

/**
 * 审批首页返回处理：重置页面状态后返回。
 */
private fun shenpiLeavePage(onBack: State<() -> Unit>) {
    // The reset runs before the back callback, so the caches are already cleared if `onBack` tears
    // the page down synchronously.
    shenpiResetPageState()
    onBack.value.invoke()
}

/**
 * Both lists save their state regardless of the active tab. The flag is set before `onNavigate` so
 * the dispose caused by leaving composition skips the reset.
 */
private fun shenpiNavigateToChild(
    preserveState: MutableState<Boolean>,
    saveShenpiListReturnState: MutableState<(() -> Unit)?>,
    saveChuruListReturnState: MutableState<(() -> Unit)?>,
    onNavigate: State<(String, Map<String, Any>) -> Unit>,
    route: String,
    params: Map<String, Any>
) {
    // 打开二级页前先保存两个列表的返回状态。
    saveShenpiListReturnState.value?.invoke()
    saveChuruListReturnState.value?.invoke()
    preserveState.value = true
    onNavigate.value(route, params)
}

/**
 * This is a plain `fire`, so only listeners currently subscribed receive it. That suits a tab
 * switch, because both lists are kept composed.
 */
private fun shenpiLoadData(activeTabIndex: MutableState<Int>, index: Int) {
    // 切换 Tab 时通知对应列表刷新。
    val payload = mapOf(
        "refresh" to true
    )
    if (index == 0) {
        EventUtil.fire("shenpi-waiting.refresh", payload)
    } else {
        EventUtil.fire("churu-waiting.refresh", payload)
    }
}

/**
 * `fireSticky` keeps the event until consumed, so a list that subscribes later still receives the
 * forced refresh.
 */
private fun shenpiRefreshShenpi(activeTabIndex: MutableState<Int>) {
    // 通过 sticky 事件通知当前 Tab 的列表强制刷新。
    val payload = mapOf(
        "force" to true,
        "refresh" to true
    )
    if (activeTabIndex.value == 0) {
        EventUtil.fireSticky("shenpi-waiting.refresh", payload)
    } else {
        EventUtil.fireSticky("churu-waiting.refresh", payload)
    }
}

/**
 * A non-null result means a refresh was queued; consuming it also stops it from being handled
 * again on the next resume.
 */
private fun shenpiConsumePendingApprovalRefresh(activeTabIndex: MutableState<Int>) {
    if (EventUtil.consumeSticky("refreshShenpi") != null) {
        shenpiRefreshShenpi(activeTabIndex)
    }
}

/**
 * Invokes only the active tab's restore-state callback; missing callbacks are skipped.
 */
private fun shenpiSaveActiveListReturnState(
    activeTabIndex: MutableState<Int>,
    saveShenpiListReturnState: MutableState<(() -> Unit)?>,
    saveChuruListReturnState: MutableState<(() -> Unit)?>
) {
    if (activeTabIndex.value == 0) {
        saveShenpiListReturnState.value?.invoke()
    } else {
        saveChuruListReturnState.value?.invoke()
    }
}

/**
 * Without a current book entity the fallback id is used with a blank role and `uptAppr` false.
 * Flow setup is then refused, because blank is not `MANAGER_ROLE`.
 */
private suspend fun shenpiLoadBookContext(
    bookId: MutableState<Long>,
    bookRole: MutableState<String>,
    uptAppr: MutableState<Boolean>
) {
    // 优先读取当前账本实体，避免仅靠本地 bookId 时丢失 role/jsonData 中的 uptAppr 配置。
    val currentBook = getBookService().getCurrentBook()
    if (currentBook != null) {
        bookId.value = currentBook.bookId
        bookRole.value = currentBook.bookRole
        uptAppr.value = parseUptAppr(currentBook.jsonData)
        return
    }
    bookId.value = getBookService().getBookId()
    bookRole.value = ""
    uptAppr.value = false
}

/**
 * Only `condition.total` is needed, so one record is requested (page 1, size 1). Invalid ids,
 * exceptions and non-200 responses all leave `churuWaitingCount` unchanged.
 */
private suspend fun shenpiRefreshChuruWaitingCountFromApi(
    bookId: MutableState<Long>,
    isChuruManager: MutableState<Boolean>,
    churuWaitingCount: MutableState<Int>
) {
    val userId = currentUserId()
    // The service book id is used when the state has not been loaded yet or is not positive.
    val targetBookId = bookId.value.takeIf { it > 0L } ?: getBookService().getBookId()
    if (userId <= 0L || targetBookId <= 0L) return
    // A non-manager's count is limited to records the user submitted; a manager gets an empty
    // proposer filter.
    val proposer = if (isChuruManager.value) {
        // 出入库审批人不限定提交人。
        ShenpiWaitingPerson()
    } else {
        ShenpiWaitingPerson(
            userId = userId,
            name = getUserService().getUser().nickname,
            portrait = getUserService().getUser().portraitUrl
        )
    }

    val params = mapOf(
        "userId" to userId,
        "bookId" to targetBookId,
        "type" to "",
        "proposer" to proposer.toRouteMap(),
        "approver" to ShenpiWaitingPerson().toRouteMap(),
        "links" to emptyList<Any>(),
        "dateType" to "",
        // 只需要 `condition.total`，统计截至当月月底的待审批数量。
        "startDate" to "----/--/--",
        "endDate" to currentMonthEndDate(),
        "currentPage" to 1,
        "pageSize" to 1
    )
    // `runCatching` turns transport failures into null, so this returns quietly with no toast,
    // unlike `shenpiGetPermission`.
    val response = runCatching {
        withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(CHURU_WAITING_API, params)
        }
    }.getOrNull() ?: return
    if (responseCode(response) == 200) {
        val condition = mapValue(response, "data")?.let { mapValue(it, "condition") }
        // Example: total "3" gives 3, a missing total gives 0 through `asInt`'s default, and -2 is
        // clamped to 0.
        churuWaitingCount.value = asInt(condition?.get("total")).coerceAtLeast(0)
    }
}

/**
 * A user gets permission from a flow when any of its levels, the last level or the copy list is
 * checked and lists that user. Flow type 0 or 1 grants the expense tab; any other type grants the
 * in/out tab. A non-200 response returns and keeps the current values; an exception also shows a
 * toast.
 */
private suspend fun shenpiGetPermission(
    bookId: MutableState<Long>,
    isManager: MutableState<Boolean>,
    isChuruManager: MutableState<Boolean>
) {
    val userId = currentUserId()
    val targetBookId = bookId.value.takeIf { it > 0L } ?: getBookService().getBookId()
    if (userId <= 0L || targetBookId <= 0L) return
    val requestParams = mapOf(
        // 用审批流配置判断当前用户在两个 Tab 上的审批权限。
        "userId" to userId,
        "bookId" to targetBookId
    )
    try {
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(GET_FLOWS_API, requestParams)
        }
        if (responseCode(response) != 200) return

        // Both flags start false, so a user who appears in no flow loses any permission suggested
        // by the route hint or the cache.
        var isManagerResult = false
        var isChuruManagerResult = false
        // Example: a flow of type 2 whose `level2` is `{"check": true, "persons": [{"userId":
        // 42}]}` sets only `isChuruManagerResult` when the user id is 42.
        asMapList(response["data"]).forEach { flow ->
            val roleLevels = listOf(flow["level1"], flow["level2"], flow["level3"], flow["level4"], flow["level5"], flow["lastLevel"], flow["copies"])
            val hasPermission = roleLevels.any { level -> hasLevelPermission(level, userId) }
            if (!hasPermission) return@forEach
            if (asInt(flow["type"], 0) == 0 || asInt(flow["type"], 0) == 1) {
                isManagerResult = true
            } else {
                isChuruManagerResult = true
            }
        }
        // State and cache are written only after a successful scan, together with the book id, so
        // the cache can be matched on re-entry.
        isManager.value = isManagerResult
        isChuruManager.value = isChuruManagerResult
        lastShenpiPermissionState = ShenpiPermissionState(
            bookId = targetBookId,
            isManager = isManagerResult,
            isChuruManager = isChuruManagerResult
        )
    } catch (_: Exception) {
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

private fun shenpiOpenInfoAlert(message: String) {
    // A single confirm button, because `showCancel` is false.
    Uni.showModal(
        title = "提示",
        content = message,
        showCancel = false,
        cancelText = "取消",
        confirmText = "确定"
    )
}

/**
 * Nothing happens when the active tab lacks permission. The button is normally hidden in that case
 * by `showWaiting`.
 */
private fun shenpiOnApprovalAll(
    activeTabIndex: MutableState<Int>,
    isManager: MutableState<Boolean>,
    saveShenpiListReturnState: MutableState<(() -> Unit)?>,
    saveChuruListReturnState: MutableState<(() -> Unit)?>,
    preserveState: MutableState<Boolean>,
    onNavigate: State<(String, Map<String, Any>) -> Unit>,
    isChuruManager: MutableState<Boolean>
) {
    // “批量审批”按当前 Tab 跳转到对应的选择页。
    if (activeTabIndex.value == 0) {
        if (isManager.value) {
            // The active list's state is saved here, and `shenpiNavigateToChild` then saves both
            // lists again before navigating.
            shenpiSaveActiveListReturnState(activeTabIndex, saveShenpiListReturnState, saveChuruListReturnState)
            shenpiNavigateToChild(
                preserveState = preserveState,
                saveShenpiListReturnState = saveShenpiListReturnState,
                saveChuruListReturnState = saveChuruListReturnState,
                onNavigate = onNavigate,
                route = SELECT_ROUTE,
                params = mapOf("isManager" to isManager.value)
            )
            return
        }
    } else {
        if (isChuruManager.value) {
            shenpiSaveActiveListReturnState(activeTabIndex, saveShenpiListReturnState, saveChuruListReturnState)
            shenpiNavigateToChild(
                preserveState = preserveState,
                saveShenpiListReturnState = saveShenpiListReturnState,
                saveChuruListReturnState = saveChuruListReturnState,
                onNavigate = onNavigate,
                route = SELECT_CHURU_ROUTE,
                params = mapOf("isManager" to isChuruManager.value)
            )
            return
        }
    }
}

// 设置审批流程入口。
private fun shenpiOnSetApprovalPersonClick(
    scope: CoroutineScope,
    bookId: MutableState<Long>,
    bookRole: MutableState<String>,
    uptAppr: MutableState<Boolean>,
    activeTabIndex: MutableState<Int>,
    saveShenpiListReturnState: MutableState<(() -> Unit)?>,
    saveChuruListReturnState: MutableState<(() -> Unit)?>,
    preserveState: MutableState<Boolean>,
    onNavigate: State<(String, Map<String, Any>) -> Unit>
) {
    // The gates run in this order: the `overviewAuth()` check, a fresh reload of the book context
    // so the role is current, the role or `uptAppr` check, id validation, and finally fetching the
    // flows. Each failed gate shows its own message and stops.
    scope.launch {
        if (!getBookService().overviewAuth()) {
            shenpiOpenInfoAlert("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
            return@launch
        }
        shenpiLoadBookContext(bookId = bookId, bookRole = bookRole, uptAppr = uptAppr)
        if (bookRole.value != MANAGER_ROLE && !uptAppr.value) {
            shenpiOpenInfoAlert("您暂无设置审批流程的权限！如有需要请联系账本管理员给您开通权限之后再设置。")
            return@launch
        }
        val userId = currentUserId()
        val targetBookId = bookId.value.takeIf { it > 0L } ?: getBookService().getBookId()
        if (userId <= 0L || targetBookId <= 0L) {
            Uni.showFailToast("用户信息异常，请稍后再试")
            return@launch
        }
        val requestParams = mapOf(
            // 进入设置页前先拉取现有审批流。
            "userId" to userId,
            "bookId" to targetBookId
        )
        // The loading indicator is hidden on both the success path and the exception path.
        Uni.showLoading("加载中...")
        try {
            val response = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(GET_FLOWS_API, requestParams)
            }
            Uni.hideLoading()
            if (responseCode(response) != 200) {
                Uni.showFailToast(messageText(response, "请求失败"))
                return@launch
            }
            // Falls back to a `Book` that carries only the id when the service has no entry for
            // it.
            val book: Book = getBookService().getBook(targetBookId) ?: Book(bookId = targetBookId)
            shenpiSaveActiveListReturnState(
                activeTabIndex,
                saveShenpiListReturnState,
                saveChuruListReturnState
            )
            shenpiNavigateToChild(
                preserveState = preserveState,
                saveShenpiListReturnState = saveShenpiListReturnState,
                saveChuruListReturnState = saveChuruListReturnState,
                onNavigate = onNavigate,
                route = APPROVAL_ROUTE,
                params = mapOf(
                    "flows" to asMapList(response["data"]),
                    "book" to book,
                    "index" to if (activeTabIndex.value != 0) 2 else 0
                )
            )
        } catch (_: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Reloads the book first so the permission check uses the current book id, the same order as the
 * initial load.
 */
private suspend fun shenpiGetPermissionSubscription(
    bookId: MutableState<Long>,
    bookRole: MutableState<String>,
    uptAppr: MutableState<Boolean>,
    isManager: MutableState<Boolean>,
    isChuruManager: MutableState<Boolean>
) {
    shenpiLoadBookContext(bookId = bookId, bookRole = bookRole, uptAppr = uptAppr)
    shenpiGetPermission(bookId = bookId, isManager = isManager, isChuruManager = isChuruManager)
}
/**
 * A stateless tab row. The batch button is aligned to the end of the `Box` and overlaps the
 * scrollable row rather than sitting inside it.
 */
@Composable
private fun ShenpiTabBar(
    activeTabIndex: Int,
    waitingCount: Int,
    churuWaitingCount: Int,
    showWaiting: Boolean,
    onTabClick: (Int) -> Unit,
    onApprovalAllClick: () -> Unit
) {
    // Lets the tabs scroll horizontally when their minimum widths exceed the screen width.
    val scrollState = rememberScrollState()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .height(35.dp)
                .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            StandardTabItem(
                title = "财务收支审批",
                selected = activeTabIndex == 0,
                indicatorWidth = 75.dp,
                startPadding = 15.dp,
                onClick = { onTabClick(0) },
                minWidth = 110.dp,
                badgeCount = waitingCount
            )
            StandardTabItem(
                title = "车辆出入库审批",
                selected = activeTabIndex == 1,
                indicatorWidth = 75.dp,
                startPadding = 5.dp,
                onClick = { onTabClick(1) },
                minWidth = 120.dp,
                badgeCount = churuWaitingCount
            )
        }
        if (showWaiting) {
            // Remembered inside the `if`, so the feedback state is discarded whenever the button
            // hides.
            val tapFeedback = remember { mutableStateOf(false) }
            val tapFeedbackSignal = remember { mutableIntStateOf(0) }
            // The counter changes on every tap, so the effect restarts each time and the 100 ms
            // timer always begins from the latest tap. The initial 0 is skipped.
            LaunchedEffect(tapFeedbackSignal.intValue) {
                if (tapFeedbackSignal.intValue <= 0) return@LaunchedEffect
                // 点击反馈底色保留 100ms 后恢复。
                delay(100)
                tapFeedback.value = false
            }
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 10.dp)
                    .background(
                        color = if (tapFeedback.value) colorResource(R.color.color_pressed) else Color.Transparent,
                        // 点击反馈底色使用轻微圆角。
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(3.dp)
                    )
                    .pressEffectClickable(
                        PressPosition.Normal,
                        setOf(PressSide.Left, PressSide.Top, PressSide.Right, PressSide.Bottom)
                    ) {
                        tapFeedback.value = true
                        tapFeedbackSignal.intValue += 1
                        onApprovalAllClick()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "批量审批",
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * 当前登录用户 ID。
 *
 * 优先使用运行时用户 ID，无效时退回到用户信息中的 `userId`。
 */
private fun currentUserId(): Long {
    // Falls back to the stored user's id when the runtime id is zero or negative.
    return getUserService().getRuntimeUserId().takeIf { it > 0L } ?: getUserService().getUser().userId
}

/**
 * 解析当前账本 `jsonData.uptAppr`。
 *
 * 返回值表示当前账本是否允许非管理员设置审批流程；解析失败时返回 false。
 */
private fun parseUptAppr(jsonData: String): Boolean {
    // Blank or malformed JSON yields false. `"uptAppr": "1"`, `1` or `true` all yield true through
    // `asBoolean`.
    if (jsonData.isBlank()) return false
    return runCatching {
        asBoolean(JSONObject(jsonData).opt("uptAppr"))
    }.getOrDefault(false)
}

/**
 * Gives the last day of the current month from the system clock as `yyyy-MM-dd`, for example day
 * 29 in a leap-year February.
 */
private fun currentMonthEndDate(): String {
    return YearMonth.now()
        .atEndOfMonth()
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
}

/**
 * Example: `{"check": "1", "persons": [{"userId": "42"}]}` with user id 42 returns true, because
 * both fields are parsed from strings. A level that is absent or not a map returns false.
 */
private fun hasLevelPermission(levelValue: Any?, userId: Long): Boolean {
    val level = asMap(levelValue) ?: return false
    if (!asBoolean(level["check"])) return false
    return asMapList(level["persons"]).any { person -> asLong(person["userId"]) == userId }
}

/**
 * Reads `code` first, then `status`, and falls back to 0. For example, `{"status": 200}` yields
 * 200.
 */
private fun responseCode(source: Map<String, Any?>): Int {
    return asInt(source["code"], asInt(source["status"], 0))
}

/**
 * Uses `msg` if present, otherwise `message`, otherwise the default. A JSON null is treated as
 * absent.
 */
private fun messageText(source: Map<String, Any?>, default: String): String {
    return asString(source["msg"], asString(source["message"], default))
}

private fun mapValue(source: Map<String, Any?>, key: String): Map<String, Any?>? {
    return asMap(source[key])
}

/**
 * A Map is cast without checking its key type. A String is parsed as a JSON object, and invalid
 * text gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that cannot become maps are dropped, so a mixed list yields only its object entries;
 * any other input yields an empty list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                val item = asMap(value.opt(index))
                if (item != null) add(item)
            }
        }
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val item = opt(key)
        // `JSONObject.NULL` becomes Kotlin null and nested objects are converted recursively.
        // Arrays stay as `JSONArray`, which `asMapList` handles.
        map[key] = when (item) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            else -> item
        }
    }
    return map
}

/**
 * Numbers are truncated (3.9 gives 3), but the string "3.9" fails `toIntOrNull` and gives the
 * default.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }
}

/**
 * Follows the same rules as `asInt`, widened to Long, so numeric-string ids such as "42" still
 * match.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Example: " TRUE " gives true, 2 gives true, 0.5 gives false because `toInt()` yields 0, and
 * "yes" gives the default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> default
        }
        else -> default
    }
}

/**
 * Values that are not strings use `toString()`, so a numeric message 500 becomes "500".
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        else -> value.toString()
    }
}
