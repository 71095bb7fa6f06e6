/*
 * Same shape as MotorPickerResult, but its integer list defaults to all zeros.
 */
package cn.valrorio.common.components

data class MotorResult(
    val label: String = "",
    val value: List<Int> = listOf(0, 0, 0),
    val cityCode: String = ""
)
