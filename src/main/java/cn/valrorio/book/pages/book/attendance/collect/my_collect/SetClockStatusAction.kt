/*
 * Forwards a clock-status change to setClockStatus and passes each state holder through by name,
 * without changing it.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

/**
 * setItem, setType and isSet are the same holder types that onApprovalAction receives. When the
 * caller passes the same objects to both, the two actions read and write one shared selection.
 * myData, nowDate, oldDate and askoffCount match the holders that getData takes.
 */
internal suspend fun setClockStatusAction(
    logger: Logger,
    result: MutableState<String>,
    target: MutableState<MyCollectTargetUser>,
    currentBook: MutableState<Book?>,
    setItem: MutableState<StatisticsListItem?>,
    setType: MutableState<String>,
    isSet: MutableState<Boolean>,
    myData: MutableState<MyStatisticsData?>,
    userId: MutableState<Long>,
    nowDate: MutableState<MyCollectCalendarDateInfo>,
    oldDate: MutableState<String>,
    askoffCount: MutableState<Int>
) = setClockStatus(
    logger = logger,
    result = result,
    target = target,
    currentBook = currentBook,
    setItem = setItem,
    setType = setType,
    isSet = isSet,
    myData = myData,
    userId = userId,
    nowDate = nowDate,
    oldDate = oldDate,
    askoffCount = askoffCount
)
