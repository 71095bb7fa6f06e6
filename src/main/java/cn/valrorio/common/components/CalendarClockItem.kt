/*
 * Per-date record; every field except date has a default.
 */
package cn.valrorio.common.components

data class CalendarClockItem(
    val date: String,
    val rest: Boolean = false,
    val color: String = "",
    val status: List<String> = emptyList(),
    val approval: String = "",
)
