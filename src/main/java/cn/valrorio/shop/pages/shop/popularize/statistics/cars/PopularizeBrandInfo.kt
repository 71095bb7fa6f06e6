/*
 * Holds a car brand and series as name and id strings.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

data class PopularizeBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val carSeries: String = "",
    val carSeriesId: String = ""
)
