/*
 * Describes one share shop tab: its position, its label and its indicator width.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.ui.unit.Dp

internal data class ShareShopTab(
    val index: Int,
    val title: String,
    val indicatorWidth: Dp
)
