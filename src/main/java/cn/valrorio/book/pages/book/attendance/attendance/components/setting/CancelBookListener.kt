/*
 * Hands the logger, book holder, attendance flag, group list and last book id to initPage, so that
 * initPage works on the caller's own state holders rather than on copies.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

// Runs the page initialisation for the current book.
suspend fun cancelBookListener(
    logger: Logger,
    currentBook: MutableState<Book>,
    attendanceEnabled: MutableState<Boolean>,
    groups: MutableState<List<SettingAttendanceGroupItem>>,
    lastBookId: MutableLongState
) {
    initPage(
        logger,
        currentBook,
        attendanceEnabled,
        groups,
        lastBookId
    )
}
