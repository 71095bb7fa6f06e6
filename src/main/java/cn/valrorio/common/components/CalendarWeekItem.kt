/*
 * Immutable record of two date strings and two flags, both defaulting to false.
 */
package cn.valrorio.common.components

data class CalendarWeekItem(
    val fullDate: String,
    val date: String,
    val isDay: Boolean = false,
    val disable: Boolean = false
)
