/*
 * One labelled option with an optional value; its position defaults to APPEND.
 */
package cn.valrorio.common.components

data class DatePickerSpecialOption(
    val label: String,
    val value: String? = null,
    val position: DatePickerSpecialPosition = DatePickerSpecialPosition.APPEND,
)
