/*
 * Describes one cell; only fullDate and date are required, and the other fields default to zero,
 * an empty string, false or null.
 */
package cn.valrorio.common.components

data class CalendarWeekCell(
    val fullDate: String,
    val date: String,
    val year: Int = 0,
    val month: String = "",
    val day: Int = 0,
    val isDay: Boolean = false,
    val disable: Boolean = false,
    val multiple: Boolean = false,
    val beforeMultiple: Boolean = false,
    val afterMultiple: Boolean = false,
    val extraInfo: CalendarSelectInfo? = null,
)
