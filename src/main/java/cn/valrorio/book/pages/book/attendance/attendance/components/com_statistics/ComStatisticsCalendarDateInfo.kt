package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

/**
 * 统计日历的日期信息类
 */
data class ComStatisticsCalendarDateInfo(
    val fullDate: String = "",
    val year: Int = 0,
    val month: String = "",
    val date: String = "",
    val day: Int = 0,
)
