/*
 * Pairs a start date and an end date for the two-field picker.
 */
package cn.valrorio.common.components

internal data class DatePickerBothDateRange(
    val start: DatePickerBothDateInfo,
    val end: DatePickerBothDateInfo
)
