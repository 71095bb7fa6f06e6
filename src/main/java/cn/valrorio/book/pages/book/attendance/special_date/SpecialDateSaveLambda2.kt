package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

// Second coroutine body launched by the page to run the save action.
internal suspend fun specialDateSaveLambda2(
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<SpecialDateGroupData?>,
    specialDate: MutableState<List<String>?>,
    setting: MutableState<SpecialDateSettingData?>,
    latestOnBack: State<() -> Unit>
) = onSaveClick(
    logger = logger,
    currentBook = currentBook,
    group = group,
    specialDate = specialDate,
    setting = setting,
    latestOnBack = latestOnBack
)
