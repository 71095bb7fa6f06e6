/*
 * Pairs two string values, vin and vin2, both empty by default.
 */
package cn.valrorio.shop.services

data class ShareCarVinMaskResult(
    val vin: String = "",
    val vin2: String = "",
)
