/*
 * Pairs a before string and an after string with a list of strings, compared by content.
 */
package cn.valrorio.common.components

data class CalendarMultipleStatus(
    val before: String,
    val after: String,
    val data: List<String>,
)
