/*
 * Bundles the logger, current book, group id, week list, setting and back-callback states so one
 * suspend call can pass them all to onSaveClick together.
 */
package cn.valrorio.book.pages.book.attendance.work_time

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * Holds the state objects, not their values, so any reads happen when save runs.
 */
internal class WeekSaveAction1(
    private val logger: Logger,
    private val currentBook: MutableState<Book?>,
    private val groupId: MutableState<Long>,
    private val weeks: MutableState<List<WeekItem>>,
    private val setting: MutableState<WeekSettingData>,
    private val latestOnBack: State<() -> Unit>,
) {
    suspend fun save() {
        onSaveClick(
            logger,
            currentBook,
            groupId,
            weeks,
            setting,
            latestOnBack
        )
    }
}
