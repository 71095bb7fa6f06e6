/*
 * Groups address, province and city with a nested ShopLocationInfo; every field has a default, so
 * a no-argument instance is valid.
 */
package cn.valrorio.common.models

data class ShopLocation(
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val location: ShopLocationInfo = ShopLocationInfo()
)
