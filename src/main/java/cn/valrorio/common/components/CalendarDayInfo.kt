/*
 * Wraps a single full date string with no other fields.
 */
package cn.valrorio.common.components

data class CalendarDayInfo(
    val fullDate: String,
)
