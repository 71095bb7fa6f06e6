/*
 * Switches attendance tabs, reloads the page after a book change, reports leaving the page, and
 * wires page events to these handlers for the life of a DisposableEffect. Every tab change,
 * whether from an event or a tab spec, goes through cashbookAttendancePageTabBar. That function
 * normalizes the index and stops if it matches the current tab; otherwise it marks the switch,
 * stores the index per book and starts a data load. No event handler suspends itself; each
 * launches its work on the given scope. The returned onDispose result removes every handler the
 * subscription added and then reports the leave.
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
 * 切换考勤标签页，保存选中项并重新加载数据。
 */
private fun cashbookAttendancePageTabBar(
    scope: CoroutineScope,
    permissionsReady: MutableState<Boolean>,
    currentBook: MutableState<Book>,
    linkedGroups: MutableState<List<AttendanceGroupItem>>,
    attendanceTabIndex: MutableIntState,
    isTabSwitching: MutableState<Boolean>,
    logger: Logger,
    pendingAttendanceCount: MutableIntState,
    newIndex: Int
): Unit {
    // The requested index passes through cashbookAttendancePageNormalizeTabIndex together with the
    // permission flag, the book and the linked groups, so the stored and loaded tab can differ
    // from newIndex.
    val normalizedIndex = cashbookAttendancePageNormalizeTabIndex(
        permissionsReady = permissionsReady,
        currentBook = currentBook,
        linkedGroups = linkedGroups,
        index = newIndex
    )
    // Selecting the tab already shown changes nothing: the switching flag is not raised, no index
    // is stored and nothing reloads.
    if (cashbookAttendancePageLambda37(attendanceTabIndex) == normalizedIndex) {
        return
    }
    // The switching flag is raised before the index changes and is not lowered anywhere in this
    // function.
    cashbookAttendancePageLambda50(isTabSwitching, true)
    cashbookAttendancePageLambda38(attendanceTabIndex, normalizedIndex)
    // The index is stored under the book id taken from the book manager service, not from
    // currentBook.
    AttendanceTabState.write(getBookManagerService().book.bookId, normalizedIndex)
    // The load runs in a coroutine so the caller, often an event callback, returns at once. A
    // quick second switch starts another load alongside the first.
    scope.launch {
        cashbookAttendancePageLoadData(
            currentBook = currentBook,
            logger = logger,
            attendanceTabIndex = attendanceTabIndex,
            linkedGroups = linkedGroups,
            pendingAttendanceCount = pendingAttendanceCount,
            permissionsReady = permissionsReady
        )
    }
}

/**
 * 账本变更后重新初始化页面并加载数据。
 */
internal suspend fun cashbookAttendancePageReloadAfterBookChanged(
    currentBook: MutableState<Book>,
    linkedGroups: MutableState<List<AttendanceGroupItem>>,
    pendingAttendanceCount: MutableIntState,
    permissionsReady: MutableState<Boolean>,
    attendanceTabIndex: MutableIntState,
    lastRefreshTime: MutableLongState,
    logger: Logger
): Unit {
    // Initialization and loading run in sequence in the same coroutine, so the load starts only
    // after cashbookAttendancePageInitPage has returned.
    cashbookAttendancePageInitPage(
        currentBook = currentBook,
        linkedGroups = linkedGroups,
        pendingAttendanceCount = pendingAttendanceCount,
        permissionsReady = permissionsReady,
        attendanceTabIndex = attendanceTabIndex,
        lastRefreshTime = lastRefreshTime,
        logger = logger
    )
    cashbookAttendancePageLoadData(
        currentBook = currentBook,
        logger = logger,
        attendanceTabIndex = attendanceTabIndex,
        linkedGroups = linkedGroups,
        pendingAttendanceCount = pendingAttendanceCount,
        permissionsReady = permissionsReady
    )
}

// Reports the pending leave id once, then clears it so it is not sent again.
suspend fun cashbookAttendancePageLeavePage(logger: Logger, leaveIdState: MutableIntState) {
    // A value of 0 means there is nothing to report, so the function returns without a request.
    val leaveId = cashbookAttendancePageLambda43(leaveIdState)
    if (leaveId == 0) return
    // The id is cleared before the request. A second call made while this one waits therefore
    // returns early, and a failed request is only logged, never retried.
    cashbookAttendancePageLambda44(leaveIdState, 0)
    try {
        withContext(Dispatchers.IO) { systemService.leavePage(leaveId) }
    } catch (e: Exception) {
        // A failure is logged with its message, or an empty string when it has none, and is not
        // passed on to the caller.
        logger.error("[AttendanceMain] leavePage error", e.message ?: "")
    }
}

/**
 * Registers four EventUtil handlers and one book change listener. It returns a disposal that
 * removes them all and then launches the leave report.
 */
fun DisposableEffectScope.cashbookAttendancePageSubscribeEvents(
    scope: CoroutineScope,
    activeTab: MutableState<Any?>,
    routeOutClockInFlight: MutableState<Boolean>,
    navigate: MutableState<Any?>,
    tabPressJob: MutableIntState,
    tabSubscriptionId: MutableState<Any?>,
    logger: Logger,
    bookListenerId: MutableIntState,
    routeCallback: State<(String, Map<String, Any?>) -> Unit>,
    lastBookSyncSignal: MutableLongState,
    bookChangedSubscriptionId: MutableIntState,
): DisposableEffectResult {
    // asTabIndex turns the raw event parameter into a tab index before the tab handler runs.
    val tabEventId = EventUtil.on(EVENT_ATTENDANCE_TAB_CHANGED) { param ->
        val index = asTabIndex(param)
        cashbookAttendancePageTabBar(
            scope,
            activeTab,
            routeOutClockInFlight,
            navigate,
            tabPressJob,
            tabSubscriptionId,
            logger,
            bookListenerId,
            index,
        )
    }
    // The event parameter is ignored; only routeCallback is passed on, to open the book selection.
    val booksEventId = EventUtil.on(EVENT_ATTENDANCE_BOOKS) {
        param -> cashbookAttendancePageOnSelectBookClick(routeCallback)
    }
    // The handler itself only launches the book-changed work on scope; the refresh handler below
    // follows the same pattern.
    val bookChangedEventId = EventUtil.on(EVENT_ATTENDANCE_BOOK_CHANGED) {
        param ->
        scope.launch {
            cashbookAttendancePageBookChangedSubscriptionId(
                routeOutClockInFlight,
                navigate,
                bookListenerId,
                activeTab,
                tabPressJob,
                lastBookSyncSignal,
                logger,
            )
        }
    }

    val refreshEventId = EventUtil.on(EVENT_ATTENDANCE_REFRESH) {
        param ->
        scope.launch {
            cashbookAttendancePageRefreshSubscriptionId(
                routeOutClockInFlight,
                logger,
                tabPressJob,
                navigate,
                bookListenerId,
                activeTab,
            )
        }
    }

    // onBookChange returns a function that removes this listener, and it is kept so onDispose can
    // call it.
    val cancelBookListener = bookManagerService.onBookChange { bookId ->
        scope.launch {
            cashbookAttendancePageCancelBookListener(
                routeOutClockInFlight,
                navigate,
                bookListenerId,
                activeTab,
                tabPressJob,
                lastBookSyncSignal,
                logger,
            )
        }
    }
    return onDispose {
        // Each id returned by EventUtil.on is passed back to EventUtil.off, so no callback
        // outlives the effect.
        EventUtil.off(tabEventId)
        EventUtil.off(booksEventId)
        EventUtil.off(bookChangedEventId)
        EventUtil.off(refreshEventId)
        cancelBookListener()
        // The leave report suspends, so it is launched on scope rather than run directly inside
        // onDispose.
        scope.launch {
            cashbookAttendancePageLeavePage(logger, bookChangedSubscriptionId)
        }
    }
}

fun cashbookAttendancePageSelectTabSpec(
    spec: AttendanceTabSpec,
    scope: CoroutineScope,
    activeTab: MutableState<Any?>,
    routeOutClockInFlight: MutableState<Boolean>,
    navigate: MutableState<Any?>,
    tabPressJob: MutableIntState,
    tabSubscriptionId: MutableState<Any?>,
    logger: Logger,
    bookListenerId: MutableIntState,
) {
    // A spec selection uses the same handler as the tab-changed event, so its index gets the same
    // normalization and the same-tab check.
    cashbookAttendancePageTabBar(
        scope,
        activeTab,
        routeOutClockInFlight,
        navigate,
        tabPressJob,
        tabSubscriptionId,
        logger,
        bookListenerId,
        spec.index,
    )
}
