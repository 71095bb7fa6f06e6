/*
 * Pairs a tab title with the width of its indicator.
 */
package cn.valrorio.shop.pages.shop.prize.prize

internal data class PrizeTabMeta(
    val title: String,
    val indicatorWidth: Int
)
