/*
 * Holds one calendar date as strings and integers, defaulting to empty or zero.
 */
package cn.valrorio.book.pages.book.attendance.collect.details

internal data class DetailsCalendarDateInfo(
    val fullDate: String = "",
    val year: Int = 0,
    val month: String = "",
    val date: String = "",
    val day: Int = 0
)
