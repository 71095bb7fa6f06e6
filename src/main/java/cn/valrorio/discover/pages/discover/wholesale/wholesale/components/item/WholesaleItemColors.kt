/*
 * Groups the four Compose colors an item uses: background, pressed state, thumbnail background and
 * title.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

import androidx.compose.ui.graphics.Color

internal data class WholesaleItemColors(
    val background: Color,
    val pressed: Color,
    val thumbBackground: Color,
    val title: Color,
)
