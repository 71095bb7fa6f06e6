/*
 * Same forwarding as WeekSaveAction1: keeps the week-page states together and passes them to
 * onSaveClick when save is called.
 */
package cn.valrorio.book.pages.book.attendance.work_time

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * State objects are stored rather than values, so reads happen at save time.
 */
internal class WeekSaveAction2(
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
