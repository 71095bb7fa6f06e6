/*
 * Takes the text content out of a modal result and passes it to nameChange together with the
 * logger and the book, group and setting states.
 */
package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger

/**
 * Only modal.content is read here; no other field of the modal result is used.
 */
internal suspend fun onNameChange(
    modal: UniShowModalResult,
    logger: Logger,
    currentBook: MutableState<Book>,
    group: MutableState<AttendanceGroupData>,
    setting: MutableState<GroupSettingData>
) = nameChange(logger, currentBook, group, setting, modal.content)
