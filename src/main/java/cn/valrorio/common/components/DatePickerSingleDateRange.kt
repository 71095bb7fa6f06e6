/*
 * Pairs two dates as a start and an end, both required.
 */
package cn.valrorio.common.components

internal data class DatePickerSingleDateRange(
    val start: DatePickerSingleDateInfo,
    val end: DatePickerSingleDateInfo,
)
