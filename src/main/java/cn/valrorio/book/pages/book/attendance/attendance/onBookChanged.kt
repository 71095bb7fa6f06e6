/*
 * Handles a book-change event by handing the page's shared Compose state holders to
 * reloadAfterBookChanged. It suspends until that reload returns.
 */
package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

internal suspend fun onBookChanged(
    currentBook: MutableState<Book>,
    groups: MutableState<List<AttendanceGroupItem>>,
    attendanceCount: MutableIntState,
    permissionReady: MutableState<Boolean>,
    currentTabIndex: MutableIntState,
    lastBookId: MutableLongState,
    logger: Logger
) {
    // The parameters are passed one for one. The current book and lastBookId travel together so
    // the reload can compare them.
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
