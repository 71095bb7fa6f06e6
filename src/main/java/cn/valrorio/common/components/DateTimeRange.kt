/*
 * Pairs start and end millisecond values; visible only within this module.
 */
package cn.valrorio.common.components

internal data class DateTimeRange(
    val startMillis: Long,
    val endMillis: Long,
)
