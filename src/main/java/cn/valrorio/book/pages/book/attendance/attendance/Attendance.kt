/*
 * Runs the attendance screen for the current book: every public entry composable hands its
 * arguments to CashbookAttendancePage, which draws a top bar, a scrollable tab row and a
 * HorizontalPager with one page per tab. The selected tab lives in an int state that is saved per
 * book id through AttendanceTabState. Three LaunchedEffects keep that state, the pager page and
 * the saved value in step. Tabs 2 and 3 appear only when isManager holds. Loading refreshes the
 * book snapshot and permissions, fires refresh events through EventUtil and re-clamps the tab.
 * Group-list responses arrive as loosely typed maps or JSON and are read through the converter
 * helpers at the end.
 */
package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.StandardTabItem
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.BookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getSystemService
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics.ComStatistics
import cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics.MyStatistics
import cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock.PunchClock
import cn.valrorio.book.pages.book.attendance.attendance.components.setting.Setting
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.systemService
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.services.getDisplayService
import kotlin.text.toIntOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoint paths for the approval counts and the group list; loadGroups posts to the same
 * group-list path, written there as a literal.
 */
private const val API_APPROVAL_COUNT: String = "attendance/get/approvalCount"

private const val API_APPROVAL_COUNT_ASKOFF: String = "attendance/get/approvalCount2"

private const val API_GROUP_LIST: String = "attendance/group/list"

/**
 * Route of the book picker; cashbookAttendancePageOnSelectBookClick uses the same path as a
 * literal.
 */
private const val ROUTE_BOOKS: String = "pages/book/manage/books/books"

/**
 * Same value as PAGE_OUT_CLOCK, which the route handler uses.
 */
private const val ROUTE_OUT_CLOCK: String = "pages/book/attendance/out_clock/out_clock"

/** 考勤管理页，委托给统一考勤页。 */
@Composable
fun Attendance(
	params: Map<String, Any?> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
	// Passes every argument through unchanged, so each of the four entry composables behaves the
	// same as calling CashbookAttendancePage directly.
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}

/** 考勤列表页入口，桥接到统一考勤页。 */
@Composable
fun AttendancePage(
	params: Map<String, Any?> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}

/** 按文件路径命名的入口别名，委托给统一考勤页。 */
@Composable
fun BookAttendanceAttendancePage(
	params: Map<String, Any?> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}

/** Cashbook 命名的入口别名，内部复用统一考勤列表页实现。 */
@Composable
fun CashbookAttendancePageBuilder(
	params: Map<String, Any?> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}

/**
 * Cashbook attendance screen: a tab row, a pager with one page per tab, and the
 * effects that load the data and keep the selected tab, the pager and the saved
 * tab index in sync.
 */
@Composable
fun CashbookAttendancePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceMain") }
    val scope = rememberCoroutineScope()
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val scrollState = rememberScrollState()

    // Holds a copy of the manager's current book. refreshBookSnapshot later assigns a fresh copy,
    // and the effect keyed on bookRole reruns when the role changes.
    val book = remember { mutableStateOf(getBookManagerService().getBook().copy()) }
    val manageGroupList = remember { mutableStateOf<List<AttendanceGroupItem>>(emptyList()) }
    val attendanceCount = remember { mutableIntStateOf(0) }
    // Starts from the index saved for the current book id, so reopening the page restores the last
    // tab. Every later write goes through AttendanceTabState.write with the book id read at that
    // moment.
    val tabIndex = remember { mutableIntStateOf(AttendanceTabState.read(getBookManagerService().getBook().bookId)) }
    val lastBookId = remember { mutableLongStateOf(0L) }
    // Zero means no visit has been recorded yet. cashbookAttendancePageVisitPage stores the value
    // returned by visitPage here and skips the call once it is non-zero.
    val pageVisitId = remember { mutableIntStateOf(0) }
    // While false, normalizeTabIndex keeps a saved index above 1 instead of clamping it, and the
    // swipe effect ignores the pager so a restored manager tab survives the wait.
    val permissionReady = remember { mutableStateOf(false) }
    // Set when a tab click will make the pager animate. The settle effect consumes it once, so the
    // page the pager lands on is not treated as a user swipe a second time.
    val tabClickSwitching = remember { mutableStateOf(false) }
    // Makes sure the outClock route parameter is acted on at most once while this page stays in
    // the composition.
    val handledRouteOutClock = remember { mutableStateOf(false) }

    // Evaluated during composition from state values, so any change to the book or the group list
    // recomposes and recomputes the tab set.
    val isManager = isManager(book, manageGroupList)
    // While permissions are still loading, keep the manager tabs if one of them was selected
    val showTabs = isManager || (!permissionReady.value && tabIndex.intValue > 1)
    // Reading the count into a local makes it a remember key, so the badge on tab 2 updates when
    // the count changes.
    val attendanceCountValue = attendanceCount.intValue
    // Example: a non-manager gets specs for indices 0 and 1 only. A manager gets four specs, and
    // index 2 carries the pending count as its badge.
    val tabSpecs = remember(showTabs, attendanceCountValue) {
        buildList {
            add(AttendanceTabSpec(index = 0, title = "考勤打卡"))
            add(AttendanceTabSpec(index = 1, title = "我的考勤"))
            if (showTabs) {
                add(AttendanceTabSpec(index = 2, title = "公司考勤统计", badgeCount = attendanceCount.intValue))
                add(AttendanceTabSpec(index = 3, title = "考勤设置"))
            }
        }
    }
    // Clamps the stored index into the spec list. For example, a saved 3 with only two tabs gives
    // 1. coerceAtLeast keeps the upper bound from going negative.
    val selectedIndex = tabIndex.intValue.coerceIn(0, (tabSpecs.size - 1).coerceAtLeast(0))
    // initialPage is used only on first composition. Later page changes come from the tabIndex
    // effect below.
    val pagerState = androidx.compose.foundation.pager.rememberPagerState(
        initialPage = selectedIndex,
        pageCount = { tabSpecs.size }
    )

    // One-time startup sequence. Each call is suspending and runs in order, so the visit is
    // recorded and the out-clock navigation happens only after the initial load and the show
    // event.
    LaunchedEffect(Unit) {
        initPage(book, manageGroupList, attendanceCount, permissionReady, tabIndex, lastBookId, logger)
        cashbookAttendancePageLoadData(book, logger, tabIndex, manageGroupList, attendanceCount, permissionReady)
        emitAttendanceEvent("attendance-com-show")
        cashbookAttendancePageVisitPage(logger, pageVisitId)
        cashbookAttendancePageHandleRouteOutClock(params, handledRouteOutClock, latestOnNavigate)
    }
    // Re-clamps the tab whenever the group list or the book role changes. For example, losing
    // manager rights moves tab 3 down to 1.
    LaunchedEffect(manageGroupList.value, book.value.bookRole) {
        ensureTabIndexValid(tabIndex, permissionReady, book, manageGroupList)
    }
    // Drives the pager from tabIndex. If the index needs normalizing, it writes the new value and
    // returns. That write changes this effect's key, so the next run does the scroll. Example: tab
    // 3, permissions ready, not a manager → writes 1, reruns, animates to page 1.
    LaunchedEffect(tabIndex.intValue, tabSpecs.size) {
        val normalized = normalizeTabIndex(permissionReady, book, manageGroupList, tabIndex.intValue)
        if (tabIndex.intValue != normalized) {
            tabIndex.intValue = normalized
            AttendanceTabState.write(getBookManagerService().getBook().bookId, normalized)
            return@LaunchedEffect
        }
        // The index check guards against a pager whose page count has not yet caught up with
        // tabSpecs.
        if (normalized in tabSpecs.indices && pagerState.currentPage != normalized) {
            pagerState.animateScrollToPage(normalized)
        }
    }
    // Runs each time a scroll starts or stops. Only the settled state, with no scroll in progress,
    // is handled.
    LaunchedEffect(pagerState.isScrollInProgress, tabSpecs.size) {
        if (pagerState.isScrollInProgress) return@LaunchedEffect
        if (!permissionReady.value && tabIndex.intValue > 1) return@LaunchedEffect

        // Normalized here because the pager page can briefly exceed what the current role allows.
        val swiped = normalizeTabIndex(permissionReady, book, manageGroupList, pagerState.currentPage)
        // A click already set tabIndex, saved it and started a load. Clearing the flag here
        // prevents a duplicate load.
        if (tabClickSwitching.value) {
            tabClickSwitching.value = false
            return@LaunchedEffect
        }
        // A real swipe to another page: adopt it, save it for this book and reload the data.
        if (swiped in tabSpecs.indices && tabIndex.intValue != swiped) {
            tabIndex.intValue = swiped
            AttendanceTabState.write(getBookManagerService().getBook().bookId, swiped)
            cashbookAttendancePageLoadData(book, logger, tabIndex, manageGroupList, attendanceCount, permissionReady)
        }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Shows the current book name. Tapping it opens the book picker route.
        AttendanceTopBar(
            book = book.value,
            onBack = latestOnBack.value,
            onBookClick = { cashbookAttendancePageOnSelectBookClick(latestOnNavigate) }
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .horizontalScroll(scrollState)
                .background(color = colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // spec.index drives selection and the target tab, while the list position only picks
            // the padding and the first flag. On click, the flag is set only when the tab changes
            // and the pager is not already on it. Writing tabIndex then triggers the effect above,
            // which does the animation.
            tabSpecs.forEachIndexed { index, spec ->
                StandardTabItem(
                    title = spec.title,
                    selected = tabIndex.intValue == spec.index,
                    indicatorWidth = 45.dp,
                    startPadding = if (index == 0) 15.dp else 5.dp,
                    badgeCount = spec.badgeCount,
                    first = index == 0,
                    onClick = {
                        val target = spec.index
                        val changed = tabIndex.intValue != target
                        tabClickSwitching.value = changed && pagerState.currentPage != target
                        tabIndex.intValue = target
                        AttendanceTabState.write(getBookManagerService().getBook().bookId, target)
                        if (changed) {
                            // The reload runs in the composition's scope, so it is cancelled with
                            // the page. Re-clicking the current tab does not reload.
                            scope.launch {
                                cashbookAttendancePageLoadData(book, logger, tabIndex, manageGroupList, attendanceCount, permissionReady)
                            }
                        }
                    }
                )
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )
        // Page count follows tabSpecs.size through the lambda given to rememberPagerState.
        androidx.compose.foundation.pager.HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) { page ->
            AttendanceTabPage(isManager, latestOnNavigate, page)
        }
    }
}

/**
 * Assigns a new copy so the state holds a new instance rather than the service's own object.
 */
private fun refreshBookSnapshot(stateBook: MutableState<Book>) {
    stateBook.value = getBookManagerService().getBook().copy()
}

/**
 * True when the book role is the manager role string or any loaded group has manager set. An empty
 * list with any other role gives false.
 */
internal fun isManager(stateBook: MutableState<Book>, stateGroups: MutableState<List<AttendanceGroupItem>>): Boolean {
    if (stateBook.value.bookRole == "管理员") return true
    return stateGroups.value.any { it.manager }
}

/**
 * Highest allowed tab: 3 for managers, otherwise 1.
 */
private fun maxTabIndex(stateBook: MutableState<Book>, stateGroups: MutableState<List<AttendanceGroupItem>>): Int {
    return if (isManager(stateBook, stateGroups)) 3 else 1
}

/**
 * Examples: -1 → 0. Groups not loaded, non-manager role, index 5 → 3. Loaded non-manager, index 3
 * → 1. Manager, index 7 → 3. Index 1 is always returned unchanged.
 */
internal fun normalizeTabIndex(
    permissionLoaded: MutableState<Boolean>,
    stateBook: MutableState<Book>,
    stateGroups: MutableState<List<AttendanceGroupItem>>,
    index: Int
): Int {
    if (index < 0) return 0
    // Until the groups are loaded, a higher tab is kept as long as it is within range
    if (!permissionLoaded.value && stateBook.value.bookRole != "管理员" && index > 1) {
        return index.coerceAtMost(3)
    }
    // Once permissions are loaded, or the role is the manager string, the role-based limit
    // applies.
    val maxIndex = maxTabIndex(stateBook, stateGroups)
    return if (index > maxIndex) maxIndex else index
}

/**
 * Saves the normalized index on every call, even when it is unchanged.
 */
internal fun ensureTabIndexValid(
    stateTabIndex: MutableIntState,
    permissionLoaded: MutableState<Boolean>,
    stateBook: MutableState<Book>,
    stateGroups: MutableState<List<AttendanceGroupItem>>
) {
    val next = normalizeTabIndex(permissionLoaded, stateBook, stateGroups, stateTabIndex.intValue)
    if (next != stateTabIndex.intValue) {
        stateTabIndex.intValue = next
    }
    AttendanceTabState.write(getBookManagerService().getBook().bookId, next)
}

/**
 * Every attendance event carries the same source tag in its payload.
 */
private fun emitAttendanceEvent(eventName: String) {
    EventUtil.fire(eventName, mapOf("source" to "attendance_main"))
}

/**
 * Only refreshes the book snapshot; it never suspends, though it is declared suspend so callers
 * can treat it like the other loaders.
 */
internal suspend fun loadUserAndBook(stateBook: MutableState<Book>) {
    refreshBookSnapshot(stateBook)
}

/**
 * Skipped when there is no positive book id. Runs on the IO dispatcher, and a failure is logged
 * with its message rather than thrown.
 */
internal suspend fun refreshPermissions(log: Logger) {
    val bookId = getBookManagerService().getBook().bookId
    if (bookId <= 0L) return
    try {
        withContext(Dispatchers.IO) {
            BookService.getInstance().refreshPermissions(bookId)
        }
    } catch (e: Exception) {
        log.error("[AttendanceMain] refresh permissions error", e.message ?: "")
    }
}

/**
 * Fetches contacts for the current book on the IO dispatcher. The result is not stored here, and
 * errors are only logged.
 */
internal suspend fun loadBookContacts(log: Logger) {
    val bookId = getBookManagerService().getBook().bookId
    if (bookId <= 0L) return
    try {
        withContext(Dispatchers.IO) {
            BookService.getInstance().getBookContacts(bookId)
        }
    } catch (e: Exception) {
        log.error("[AttendanceMain] load contacts error", e.message ?: "")
    }
}

/**
 * Without a positive user id and book id, it clears the groups and still marks them loaded, so tab
 * gating ends.
 */
internal suspend fun loadGroups(
    log: Logger,
    stateGroups: MutableState<List<AttendanceGroupItem>>,
    groupsLoaded: MutableState<Boolean>
) {
    val userId = getUserService().getUser().userId
    val bookId = getBookManagerService().getBook().bookId
    if (userId <= 0L || bookId <= 0L) {
        stateGroups.value = emptyList()
        groupsLoaded.value = true
        return
    }
    try {
        val respAny = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "attendance/group/list",
                mapOf("userId" to userId, "bookId" to bookId)
            )
        }
        // The status comes from "code", falling back to "status". A "data" field that is itself a
        // map with "data" is unwrapped one level. asMapList then accepts a list, a JSONArray or a
        // JSON string.
        val groups = if (respAny.responseCode() == 200) {
            respAny["data"].unwrapData().asMapList().map { it.toAttendanceGroupItem() }
        } else {
            emptyList()
        }
        // A non-200 response leaves an empty list, which removes manager rights that come from
        // groups.
        stateGroups.value = groups
    } catch (e: Exception) {
        // Network or parse failures also clear the list, so stale manager groups are never kept.
        log.error("[AttendanceMain] attendance/group/list error", e.message ?: "")
        stateGroups.value = emptyList()
    }
    // Reached on success and on failure alike, so the loaded flag is always set once the request
    // finishes.
    groupsLoaded.value = true
}

/**
 * 加载页面数据
 */
internal suspend fun cashbookAttendancePageLoadData(
    currentBook: MutableState<Book>,
    logger: Logger,
    attendanceTabIndex: MutableIntState,
    linkedGroups: MutableState<List<AttendanceGroupItem>>,
    pendingAttendanceCount: MutableIntState,
    permissionsReady: MutableState<Boolean>
) {
    // Order: refresh the book snapshot, refresh permissions, broadcast a refresh to each tab's
    // listeners, load the pending count, and finally re-clamp the tab against the possibly changed
    // role.
    loadUserAndBook(currentBook)
    refreshPermissions(logger)
    emitAttendanceEvent("attendance-refresh-punch")
    emitAttendanceEvent("attendance-refresh-my")
    emitAttendanceEvent("attendance-refresh-com")
    emitAttendanceEvent("attendance-refresh-setting")
    emitAttendanceEvent("refresh-status")
    // The location refresh is sent only while the punch-clock tab is selected.
    if (attendanceTabIndex.intValue == 0) {
        emitAttendanceEvent("refresh-location")
    }
    loadAttendanceCount(logger, currentBook, linkedGroups, pendingAttendanceCount)
    ensureTabIndexValid(attendanceTabIndex, permissionsReady, currentBook, linkedGroups)
}

/**
 * 跳转到账本选择页面。
 */
private fun cashbookAttendancePageOnSelectBookClick(
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>
): Unit {
    // Navigates to the book picker, passing the attendance-book-changed event name in the
    // parameters.
    onNavigateState.value.invoke(
        "pages/book/manage/books/books",
        mapOf("event" to "attendance-book-changed")
    )
}

/**
 * 记录页面访问（仅在尚未记录时调用）
 */
private suspend fun cashbookAttendancePageVisitPage(
    logger: Logger,
    visitHasCalled: MutableIntState
): Unit {
    // Skips the call once a visit value has been stored, so repeated calls record at most one
    // visit.
    if (visitHasCalled.intValue != 0) return
    try {
        val visitCount = withContext(Dispatchers.IO) {
            getSystemService().visitPage(65)
        }
        // The returned value becomes the marker. If it is 0, a later call will try again.
        visitHasCalled.intValue = visitCount
    } catch (e: Exception) {
        logger.error("[AttendanceMain] visitPage error", e.message ?: "")
        // A failure resets the marker to 0, so a later call can retry.
        visitHasCalled.intValue = 0
    }
}

internal const val EVENT_ATTENDANCE_TAB_CHANGED = "attendance-tab"

private const val EVENT_ATTENDANCE_BOOKS = "attendance-books"

private const val EVENT_ATTENDANCE_BOOK_CHANGED = "attendance-book-changed"

private const val EVENT_ATTENDANCE_REFRESH = "refreshAttendance"

private const val PAGE_OUT_CLOCK = "pages/book/attendance/out_clock/out_clock"

// The route parameters are looked at only once; the out-clock page opens after a short delay.
private suspend fun cashbookAttendancePageHandleRouteOutClock(
    payload: Map<String, Any?>,
    routeOutClockInFlight: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The flag is set before outClock is checked, so the parameter is handled once even when it is
    // false or missing.
    if (routeOutClockInFlight.value) return
    routeOutClockInFlight.value = true
    // asBoolean accepts true, non-zero numbers and strings such as "1", "true", "yes" or "on". A
    // missing key counts as false.
    if (!payload["outClock"].asBoolean()) return
    // navigate.value is read after the delay, so the most recent navigation callback is used.
    delay(600L)
    navigate.value(PAGE_OUT_CLOCK, emptyMap())
}

/**
 * Returns the list size but never less than 1; an empty list gives 1.
 */
fun cashbookAttendancePageLambda59Lambda58(books: List<*>): Int{
    return books.size.coerceAtLeast(1)
}

/**
 * For non-managers, pages 2 and 3 render only the empty background box. Other page numbers render
 * nothing inside it.
 */
@Composable
fun PagerScope.AttendanceTabPage(
    isSuperManager: Boolean,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    page: Int,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        when (page) {
            0 -> PunchClock(modifier = Modifier.fillMaxSize(), navigate = navigate.value)
            1 -> MyStatistics(modifier = Modifier.fillMaxSize(), onNavigate = navigate.value)
            2 -> if (isSuperManager) ComStatistics(modifier = Modifier.fillMaxSize(), onNavigate = navigate.value)
            3 -> if (isSuperManager) Setting(modifier = Modifier.fillMaxSize(), onNavigate = navigate.value)
        }
    }
}

@Composable
private fun AttendanceTopBar(book: Book, onBack: () -> Unit, onBookClick: () -> Unit) {
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorBlack = colorResource(R.color.color_000000)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorWhite)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The 56 dp side padding keeps the clickable title clear of the 51.5 dp back button.
            // The two weighted spacers centre the name and its arrow.
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 56.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .clickable(
                        onClick = onBookClick,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.weight(1f))
                Text(
                    text = book.bookName,
                    color = colorBlack,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Image(
                    painter = painterResource(R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(12.dp)
                    ,
                    colorFilter = ColorFilter.tint(colorBlack)
                )
                Spacer(Modifier.weight(1f))
            }
            // Back button on the left, with a press effect anchored to the left edge.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(51.5.dp)
                    .height(44.dp)
                    .pressEffectClickable(
                        position = PressPosition.Left,
                        edgeContentInset = 7.5.dp,
                        onClick = onBack
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    symbol = "\ueab4",
                    iconSize = 20f,
                    iconColor = colorBlack,
                    fontWeight = FontWeight.Bold
                )
            }
            // An empty fixed-size box that fills the right-hand slot of the bar.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 7.5.dp)
                    .width(44.dp)
                    .height(44.dp),
            )
        }
    }
}

/**
 * Arguments are positional. userId is 0 when missing or unparsable, manager is false when absent,
 * and role is empty when blank.
 */
private fun Map<String, Any?>.toAttendanceGroupItem(): AttendanceGroupItem {
    return AttendanceGroupItem(
        firstLong("userId"),
        firstBoolean("manager"),
        firstString("role"),
    )
}

// Accepts a number, numeric string, boolean or a map holding "index" / "value".
private fun Any?.asTabIndex(): Int {
    // Examples: "3" → 3, "x" → 0, {"value":"2"} → 2 because the missing "index" falls back to
    // "value", null → 0.
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: 0
        is Boolean -> if (this) 1 else 0
        else -> {
            val map = asMap() ?: emptyMap()
            map["index"].asInt(map["value"].asInt())
        }
    }
}

/**
 * "code" wins when it is readable. Examples: {"status":"200"} → 200, and both missing → 0.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * A map, or a JSON object string, that holds a non-null "data" value returns that inner value.
 * Anything else comes back unchanged.
 */
internal fun Any?.unwrapData(): Any? {
    val m = asMap() ?: return this
    return m["data"] ?: this
}

// Private helpers of the attendance page: readers that pull typed values out of loosely typed
// maps, and JSON-to-Kotlin conversion.
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    // Returns the first key whose value is non-blank. Numbers and booleans are turned into text,
    // and maps or lists count as blank.
    for (key in keys) {
        val value = this[key].asString()
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * Long.MIN_VALUE marks a missing or unparsable key, so a stored value that equals it is also
 * skipped. Returns 0 when no key matches.
 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    for (key in keys) {
        val value = this[key].asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

/**
 * The first non-null key decides, even if its value reads as false; later keys are not consulted.
 */
private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    for (key in keys) {
        val value = this[key] ?: continue
        return value.asBoolean()
    }
    return false
}

/**
 * Map keys are turned into strings and nested JSON is converted. A blank or invalid JSON string
 * yields null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value.normalizeJsonValue() }
        is JSONObject -> toMapValue()
        is String -> trim().takeIf { it.isNotEmpty() }?.let {
            runCatching { JSONObject(it).toMapValue() }.getOrNull()
        }

        else -> null
    }
}

/**
 * Elements that cannot be read as maps are dropped. A JSON string starting with "[" is parsed as
 * an array, otherwise as an object whose "list" field is read. Parse failures give an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index).asMap()?.let(::add)
            }
        }

        is String -> trim().takeIf { it.isNotEmpty() }?.let {
            runCatching {
                if (it.startsWith("[")) JSONArray(it).asMapList() else JSONObject(it).toMapValue()["list"].asMapList()
            }.getOrDefault(emptyList())
        }.orEmpty()

        else -> emptyList()
    }
}

/**
 * Values are normalized, so JSONObject.NULL becomes null and nested objects and arrays become maps
 * and lists.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    return buildMap {
        keys().forEach { key ->
            put(key, opt(key).normalizeJsonValue())
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(opt(index).normalizeJsonValue())
        }
    }
}

/**
 * Recursive through toMapValue and toListValue, so nested JSON at any depth ends up as plain
 * Kotlin maps and lists.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Maps, lists and null give the default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Decimals are truncated, so 3.9 → 3. A string like "3.0" fails toLongOrNull and gives the
 * default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong. Example: 2.7 → 2, and "abc" → default.
 */
internal fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Strings are trimmed and lowercased before matching. Numbers are truncated first, so 0.5 → 0 →
 * false.
 */
private fun Any?.asBoolean(): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase() in setOf("1", "true", "yes", "on", "开启")
        else -> false
    }
}
