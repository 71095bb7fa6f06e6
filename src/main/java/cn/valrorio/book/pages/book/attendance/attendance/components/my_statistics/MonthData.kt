/*
 * Holds a month's integer counters against a date string, all zero by default.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

internal data class MonthData(
    val date: String = "",
    val day: Int = 0,
    val late: Int = 0,
    val leave: Int = 0,
    val askoff: Int = 0,
    val approval: Int = 0,
)
