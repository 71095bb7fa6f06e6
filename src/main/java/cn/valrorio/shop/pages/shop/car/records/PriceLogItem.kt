/*
 * Price log entry whose two raw prices are untyped, each paired with an integer type.
 */
package cn.valrorio.shop.pages.shop.car.records

data class PriceLogItem(
    val name: String = "",
    val date: String = "",
    val shopPriceRaw: Any? = null,
    val shopPriceType: Int = 0,
    val shopFloorPriceRaw: Any? = null,
    val shopFloorPriceType: Int = 0
)
