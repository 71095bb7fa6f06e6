/*
 * Suspending wrapper that passes its logger, four MutableState holders and the latestOnBack state
 * unchanged to onSaveClick, adding no logic of its own.
 */
package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

// Coroutine body launched by the page to run the save action.
internal suspend fun specialDateSaveLambda(
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<SpecialDateGroupData?>,
    specialDate: MutableState<List<String>?>,
    setting: MutableState<SpecialDateSettingData?>,
    latestOnBack: State<() -> Unit>
) {
    // Arguments go by name, so a change to onSaveClick's parameter order cannot silently swap
    // them.
    onSaveClick(
        logger = logger,
        currentBook = currentBook,
        group = group,
        specialDate = specialDate,
        setting = setting,
        latestOnBack = latestOnBack
    )
}
