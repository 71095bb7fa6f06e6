/*
 * Bundles the six colours the corp page draws with, from page background to arrow.
 */
package cn.valrorio.user.pages.user.corp.corp

import androidx.compose.ui.graphics.Color

internal data class CorpPageColors(
    val pageBackground: Color,
    val cardBackground: Color,
    val primaryText: Color,
    val valueText: Color,
    val divider: Color,
    val arrow: Color
)
