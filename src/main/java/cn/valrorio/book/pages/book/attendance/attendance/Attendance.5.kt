package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics.ComStatistics
import cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics.MyStatistics
import cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock.PunchClock
import cn.valrorio.book.pages.book.attendance.attendance.components.setting.Setting
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val EVENT_ATTENDANCE_TAB_CHANGED = "attendance-tab"

private const val EVENT_ATTENDANCE_BOOKS = "attendance-books"

private const val EVENT_ATTENDANCE_BOOK_CHANGED = "attendance-book-changed"

private const val EVENT_ATTENDANCE_REFRESH = "refreshAttendance"

private const val PAGE_OUT_CLOCK = "pages/book/attendance/out_clock/out_clock"

// Reports the pending leave id once, then clears it so it is not sent again.
suspend fun cashbookAttendancePageLeavePage(logger: Logger, leaveIdState: MutableIntState) {
    val leaveId = cashbookAttendancePageLambda43(leaveIdState)
    // Zero means no leave is pending, so nothing is reported.
    if (leaveId == 0) return
    // The id is cleared before the network call, so a second caller reading the state during the
    // IO switch sees 0 and returns early; a failed call is logged and not retried.
    cashbookAttendancePageLambda44(leaveIdState, 0)
    try {
        withContext(Dispatchers.IO) { systemService.leavePage(leaveId) }
    } catch (e: Exception) {
        logger.error("[AttendanceMain] leavePage error", e.message ?: "")
    }
}

// The route parameters are looked at only once; the out-clock page opens after a short delay.
private suspend fun cashbookAttendancePageHandleRouteOutClock(
    payload: Map<String, Any?>,
    routeOutClockInFlight: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (cashbookAttendancePageLambda46(routeOutClockInFlight)) return
    // The flag is set before the payload is checked, so even a payload without outClock uses up
    // the single chance to handle the route.
    cashbookAttendancePageLambda47(routeOutClockInFlight, true)
    if (!asBoolean(payload["outClock"])) return
    // Waits 600 ms before navigating to the out-clock page.
    delay(600L)
    cashbookAttendancePageLambda26(navigate)(PAGE_OUT_CLOCK, emptyMap())
}

fun cashbookAttendancePageLambda59Lambda58(books: List<*>): Int{
    // Never returns less than 1, so an empty book list still yields a count of one.
    return books.size.coerceAtLeast(1)
}

fun DisposableEffectScope.cashbookAttendancePageLambda71Lambda70(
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
    val booksEventId = EventUtil.on(EVENT_ATTENDANCE_BOOKS) {
        param -> cashbookAttendancePageOnSelectBookClick(routeCallback)
    }
    // Book-changed events and the book manager's own change callback both launch a coroutine, so
    // the work runs on the scope rather than inside the event dispatch.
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

    // The returned function is the only way to stop this listener and is called on dispose.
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
    // Every handler registered above is removed here; a handler left registered would keep firing
    // into state from a disposed composition.
    return onDispose {
        EventUtil.off(tabEventId)
        EventUtil.off(booksEventId)
        EventUtil.off(bookChangedEventId)
        EventUtil.off(refreshEventId)
        cancelBookListener()
        // The leave report runs on the effect's scope after listeners are removed, so it is not
        // tied to a subscription that has already been turned off.
        scope.launch {
            cashbookAttendancePageLeavePage(logger, bookChangedSubscriptionId)
        }
    }
}

/**
 * Selecting a tab from its spec goes through the same path as a tab-changed event, using the
 * spec's index.
 */
fun cashbookAttendancePageLambda79Lambda76Lambda75Lambda74Lambda73(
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

@Composable
fun PagerScope.cashbookAttendancePageLambda79Lambda78(
    isSuperManager: Boolean,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    page: Int,
) {
    // Every page shares a full-size box with the same background colour, whatever content it
    // holds.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Pages 2 and 3 show content only for a super manager; for other users those pages render
        // an empty background box.
        when (page) {
            0 -> PunchClock(modifier = Modifier.fillMaxSize(), navigate = cashbookAttendancePageLambda26(navigate))
            1 -> MyStatistics(modifier = Modifier.fillMaxSize(), onNavigate = cashbookAttendancePageLambda26(navigate))
            2 -> if (isSuperManager) ComStatistics(modifier = Modifier.fillMaxSize(), onNavigate = cashbookAttendancePageLambda26(navigate))
            3 -> if (isSuperManager) Setting(modifier = Modifier.fillMaxSize(), onNavigate = cashbookAttendancePageLambda26(navigate))
        }
    }
}
