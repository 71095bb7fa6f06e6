/*
 * Immutable value holding a label, a list of integers and a cityCode string.
 */
package cn.valrorio.common.components

data class MotorPickerResult(
    val label: String = "",
    val value: List<Int> = listOf(0, 4, 0),
    val cityCode: String = ""
)
