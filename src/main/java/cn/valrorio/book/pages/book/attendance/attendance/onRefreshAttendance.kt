/*
 * Reloads attendance for a refresh request by forwarding the current book, the selected tab and
 * the result holders to loadData.
 */
package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

internal suspend fun onRefreshAttendance(
    currentBook: MutableState<Book>,
    logger: Logger,
    currentTabIndex: MutableIntState,
    groups: MutableState<List<AttendanceGroupItem>>,
    attendanceCount: MutableIntState,
    permissionReady: MutableState<Boolean>
) {
    // Unlike the book-change handlers, this call has no lastBookId to hand on and goes through
    // loadData directly.
    loadData(
        currentBook = currentBook,
        logger = logger,
        currentTabIndex = currentTabIndex,
        groups = groups,
        attendanceCount = attendanceCount,
        permissionReady = permissionReady
    )
}
