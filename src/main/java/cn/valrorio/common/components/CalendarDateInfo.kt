/*
 * A date split into its fields, with the full date string kept alongside.
 */
package cn.valrorio.common.components

data class CalendarDateInfo(
    val fullDate: String,
    val year: Int,
    val month: String,
    val date: String,
    val day: Int,
)
