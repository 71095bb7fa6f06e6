/*
 * Performs the same reload as onBookChanged, forwarding the same state holders to
 * reloadAfterBookChanged.
 */
package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

internal suspend fun onCancelBookListener(
    currentBook: MutableState<Book>,
    groups: MutableState<List<AttendanceGroupItem>>,
    attendanceCount: MutableIntState,
    permissionReady: MutableState<Boolean>,
    currentTabIndex: MutableIntState,
    lastBookId: MutableLongState,
    logger: Logger
) {
    // The call is identical to onBookChanged's. Any change to the reload arguments must be made in
    // both places to keep the two paths in step.
    reloadAfterBookChanged(
        currentBook = currentBook,
        groups = groups,
        attendanceCount = attendanceCount,
        permissionReady = permissionReady,
        currentTabIndex = currentTabIndex,
        lastBookId = lastBookId,
        logger = logger
    )
}
