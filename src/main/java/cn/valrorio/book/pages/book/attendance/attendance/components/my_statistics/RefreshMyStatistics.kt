/*
 * Gives a public suspend entry point for refreshing my statistics by passing the seven state
 * holders and the logger to reload.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.core.utils.Logger

suspend fun refreshMyStatistics(
    lastBookId: MutableLongState,
    groups: MutableState<List<MyStatisticsGroupNode>>,
    clocks: MutableState<List<CalendarClockItem>>,
    attendanceSetting: MutableState<MyStatisticsAttendanceSettingLite>,
    month: MutableState<MonthData>,
    records: MutableState<DayRecords>,
    endDate: MutableState<String>,
    logger: Logger
) {
    // Does no work of its own, so a change to the parameter order of reload must be copied into
    // this call.
    reload(lastBookId, groups, clocks, attendanceSetting, month, records, endDate, logger)
}
