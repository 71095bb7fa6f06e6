/*
 * Holds a label and a list of integers, defaulting to two zeros.
 */
package cn.valrorio.common.components

data class MotorCooldownResult(
    val label: String = "",
    val value: List<Int> = listOf(0, 0)
)
