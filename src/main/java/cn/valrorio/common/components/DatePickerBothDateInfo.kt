/*
 * Holds one picked date as year, month and day integers.
 */
package cn.valrorio.common.components

internal data class DatePickerBothDateInfo(
    val year: Int,
    val month: Int,
    val day: Int
)
