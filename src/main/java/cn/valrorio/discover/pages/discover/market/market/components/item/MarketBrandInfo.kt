/*
 * A value holding brand and series names with their IDs, each defaulting to empty.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

data class MarketBrandInfo(
    val brand: String = "",
    val series: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
)
