/*
 * Pairs brand and series names with their ids; all default to empty strings.
 */
package cn.valrorio.shop.services

data class ShopCarBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = "",
)
