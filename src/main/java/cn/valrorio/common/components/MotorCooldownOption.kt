/*
 * Immutable pairing of a display label with an integer value.
 */
package cn.valrorio.common.components

internal data class MotorCooldownOption(
    val label: String,
    val value: Int,
)
