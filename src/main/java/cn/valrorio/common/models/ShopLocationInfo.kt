/*
 * Nests an AdInfo and a coordinate point beside an address and title; defaults build empty nested
 * objects.
 */
package cn.valrorio.common.models

data class ShopLocationInfo(
    val address: String = "",
    val adInfo: AdInfo = AdInfo(),
    val location: ShopLocationPoint = ShopLocationPoint(),
    val title: String = ""
)
