/*
 * Links a date type name to its format string and an optional value, which defaults to null.
 */
package cn.valrorio.common.components

data class DatePickerBothDateTypeConfig(
    val dateType: String,
    val dateFormat: String,
    val value: String? = null
)
