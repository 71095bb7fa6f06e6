/*
 * Forwards a delete request to deleteGroup, handing over the logger, current book, group state and
 * latest back callback unchanged.
 */
package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

suspend fun onDeleteGroup(
    logger: Logger,
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    latestOnBack: State<() -> Unit>
) = deleteGroup(logger, currentBook, group, latestOnBack)
