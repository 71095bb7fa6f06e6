/*
 * Turns a picked month into the date string for that month's first day, then hands it to getData
 * with the caller's logger and Compose state holders.
 */
package cn.valrorio.book.pages.book.attendance.collect.details

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun loadPickedMonth(
    pickedMonth: String,
    logger: Logger,
    typeName: MutableState<String>,
    nowDate: MutableState<DetailsCalendarDateInfo>,
    monthDate: MutableState<String>,
    list: MutableState<List<AttendanceStatisticsDetailItem>>
) {
    // The state holders are forwarded unchanged, and typeName is forwarded as well.
    getData(
        logger = logger,
        typeName = typeName,
        nowDate = nowDate,
        monthDate = monthDate,
        list = list,
        strDate = "${pickedMonth}-01",
    )
}
