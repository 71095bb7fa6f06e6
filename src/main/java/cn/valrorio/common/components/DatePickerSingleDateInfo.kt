/*
 * Holds one date as separate year, month and day integers.
 */
package cn.valrorio.common.components

internal data class DatePickerSingleDateInfo(
    val year: Int,
    val month: Int,
    val day: Int,
)
