/*
 * Holds a time of day as separate hour, minute and second.
 */
package cn.valrorio.common.components

internal data class TimeFullValue(
    val hour: Int,
    val minute: Int,
    val second: Int,
)
