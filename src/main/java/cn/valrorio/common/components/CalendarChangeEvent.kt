/*
 * Carries one calendar change: range status, year, month and date strings, and selection info.
 */
package cn.valrorio.common.components

data class CalendarChangeEvent(
    val range: CalendarMultipleStatus,
    val year: Int,
    val month: String,
    val date: String,
    val fulldate: String,
    val extraInfo: CalendarSelectInfo,
)
