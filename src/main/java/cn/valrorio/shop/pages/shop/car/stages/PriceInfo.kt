/*
 * Immutable value holding two price strings and two boolean flags, all defaulted.
 */
package cn.valrorio.shop.pages.shop.car.stages

data class PriceInfo(
    val show: Boolean = false,
    val show2: Boolean = false,
    val price1: String = "",
    val price2: String = "",
)
