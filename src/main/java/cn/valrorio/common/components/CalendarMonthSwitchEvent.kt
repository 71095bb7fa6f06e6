/*
 * An immutable value that bundles a year, a month and a full date string, compared by content.
 */
package cn.valrorio.common.components

data class CalendarMonthSwitchEvent(
    val year: Int,
    val month: Int,
    val fulldate: String,
)
