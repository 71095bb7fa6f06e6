package cn.valrorio.common.components

/**
 * A year, month and day triple. Values are not range-checked here.
 */
private data class DatePickerBothDateInfo(
    val year: Int,
    val month: Int,
    val day: Int
)
