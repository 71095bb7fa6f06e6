/*
 * Describes one calendar date, with a full string, a numeric year and day, and month and date
 * strings.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

data class CollectCalendarDateInfo(
    val fullDate: String = "",
    val year: Int = 0,
    val month: String = "",
    val date: String = "",
    val day: Int = 0
)
