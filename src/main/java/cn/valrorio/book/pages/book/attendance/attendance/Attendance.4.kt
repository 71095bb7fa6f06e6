package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    cashbookAttendancePageLoadUserAndBook(currentBook)
    cashbookAttendancePageRefreshPermissions(logger)
    cashbookAttendancePageEmitAttendanceEvent("attendance-refresh-punch")
    cashbookAttendancePageEmitAttendanceEvent("attendance-refresh-my")
    cashbookAttendancePageEmitAttendanceEvent("attendance-refresh-com")
    cashbookAttendancePageEmitAttendanceEvent("attendance-refresh-setting")
    cashbookAttendancePageEmitAttendanceEvent("refresh-status")
    // The location refresh event is sent only while the first tab (index 0) is selected.
    if (cashbookAttendancePageLambda37(attendanceTabIndex) == 0) {
        cashbookAttendancePageEmitAttendanceEvent("refresh-location")
    }
    // The pending count and linked groups load before the tab check below, which uses them to
    // decide whether the current index is still valid.
    cashbookAttendancePageLoadAttendanceCount(logger, currentBook, linkedGroups, pendingAttendanceCount)
    cashbookAttendancePageEnsureTabIndexValid(
        attendanceTabIndex = attendanceTabIndex,
        permissionsReady = permissionsReady,
        currentBook = currentBook,
        linkedGroups = linkedGroups
    )
}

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
    // The requested index is normalized against permissions, book and linked groups first, so the
    // saved and shown tab is always a reachable one.
    val normalizedIndex = cashbookAttendancePageNormalizeTabIndex(
        permissionsReady = permissionsReady,
        currentBook = currentBook,
        linkedGroups = linkedGroups,
        index = newIndex
    )
    // Selecting the tab already shown does nothing: no save, no switching flag, no reload.
    if (cashbookAttendancePageLambda37(attendanceTabIndex) == normalizedIndex) {
        return
    }
    // The switching flag is set before the index changes and the reload starts.
    cashbookAttendancePageLambda50(isTabSwitching, true)
    cashbookAttendancePageLambda38(attendanceTabIndex, normalizedIndex)
    // The choice is saved per book id, so each book keeps its own tab.
    AttendanceTabState.write(getBookManagerService().book.bookId, normalizedIndex)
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
 * 跳转到账本选择页面。
 */
private fun cashbookAttendancePageOnSelectBookClick(
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>
): Unit {
    cashbookAttendancePageLambda26(onNavigateState).invoke(
        "pages/book/manage/books/books",
        mapOf("event" to "attendance-book-changed")
    )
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
    // The page is initialized again for the new book before loading, so the load works on the new
    // book's state.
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

/**
 * 记录页面访问（仅在尚未记录时调用）
 */
private suspend fun cashbookAttendancePageVisitPage(
    logger: Logger,
    visitHasCalled: MutableIntState
): Unit {
    // Runs only while the stored count is 0, so a recorded visit is not sent again; a visit call
    // that returned 0 is retried on the next pass.
    if (cashbookAttendancePageLambda43(visitHasCalled) != 0) return
    try {
        val visitCount = withContext(Dispatchers.IO) {
            // The visit call runs on the IO dispatcher so the caller's thread is not blocked.
            getSystemService().visitPage(65)
        }
        cashbookAttendancePageLambda44(visitHasCalled, visitCount)
    } catch (e: Exception) {
        logger.error("[AttendanceMain] visitPage error", e.message ?: "")
        // On failure the count is reset to 0, leaving the visit unrecorded so a later call tries
        // again.
        cashbookAttendancePageLambda44(visitHasCalled, 0)
    }
}
