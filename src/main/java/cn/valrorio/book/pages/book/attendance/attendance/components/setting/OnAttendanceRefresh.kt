/*
 * Hands the book, logger, attendance flag, group list and last book id to reload, so that a
 * refresh works on the caller's own state holders.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

// Reloads the settings when a refresh event arrives.
suspend fun onAttendanceRefresh(
    currentBook: MutableState<Book>,
    logger: Logger,
    attendanceEnabled: MutableState<Boolean>,
    groups: MutableState<List<SettingAttendanceGroupItem>>,
    lastBookId: MutableLongState
) {
    // The book comes before the logger here, the reverse of the order in the initPage call.
    reload(
        currentBook,
        logger,
        attendanceEnabled,
        groups,
        lastBookId
    )
}
