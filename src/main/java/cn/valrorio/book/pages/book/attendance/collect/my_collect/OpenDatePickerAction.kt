/*
 * Turns a month picked in a date picker into a full date string, then reloads data through getData
 * for that date.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * Builds theDate by appending "-01", so a picked month written as YYYY-MM becomes the first day of
 * that month, YYYY-MM-01. There is no check on the input, so pickedMonth must have no day part
 * already.
 */
internal suspend fun openDatePickerAction(
    pickedMonth: String,
    logger: Logger,
    userId: MutableState<Long>,
    currentBook: MutableState<Book?>,
    nowDate: MutableState<MyCollectCalendarDateInfo>,
    myData: MutableState<MyStatisticsData?>,
    target: MutableState<MyCollectTargetUser>,
    oldDate: MutableState<String>,
    askoffCount: MutableState<Int>
) = getData(
    logger = logger,
    userId = userId,
    currentBook = currentBook,
    nowDate = nowDate,
    myData = myData,
    target = target,
    oldDate = oldDate,
    askoffCount = askoffCount,
    theDate = "$pickedMonth-01",
)
