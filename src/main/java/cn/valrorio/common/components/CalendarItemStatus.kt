/*
 * Groups a show flag, a color and a status label; statusColor may be null.
 */
package cn.valrorio.common.components

import androidx.compose.ui.graphics.Color

internal data class CalendarItemStatus(
    val show: Boolean,
    val color: Color,
    val status: String,
    val statusColor: Color?,
)
