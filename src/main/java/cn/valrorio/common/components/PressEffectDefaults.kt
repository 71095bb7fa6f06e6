/*
 * Shared press-effect constants; QuickTapDurationMillis is const, so usages inline its zero value.
 */
package cn.valrorio.common.components

import androidx.compose.ui.unit.dp

object PressEffectDefaults {
    val CornerRadius = 3.dp
    val ContentPadding = 5.dp
    const val QuickTapDurationMillis: Long = 0L
}
