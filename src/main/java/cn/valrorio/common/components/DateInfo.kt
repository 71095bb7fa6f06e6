/*
 * Holds a calendar date as separate year, month and day numbers.
 */
package cn.valrorio.common.components

internal data class DateInfo(
    val year: Int,
    val month: Int,
    val day: Int
)
