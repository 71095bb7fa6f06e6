/*
 * Carries four price figures, all kept as strings rather than numbers.
 */
package cn.valrorio.shop.services

data class ShareCarInitPriceDataResult(
    val externalBiddingPrice: String = "",
    val hallPrice: String = "",
    val oldPrice: String = "",
    val oldHallPrice: String = "",
)
