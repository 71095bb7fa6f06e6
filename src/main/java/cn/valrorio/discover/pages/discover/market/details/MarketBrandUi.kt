/*
 * Holds brand and series values with their ids, all kept as strings.
 */
package cn.valrorio.discover.pages.discover.market.details

data class MarketBrandUi(
    val brand: String = "",
    val series: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = ""
)
