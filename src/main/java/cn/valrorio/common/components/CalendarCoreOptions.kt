/*
 * Initial selection, bounds and range mode copied into CalendarCore at construction.
 */
package cn.valrorio.common.components

internal data class CalendarCoreOptions(
    val selected: List<CalendarSelectInfo> = emptyList(),
    val startDate: String = "",
    val endDate: String = "",
    val range: Boolean = false,
)
