/*
 * Store owner's identity, nested in MarketShopInfo; every field has a default.
 */
package cn.valrorio.shop.pages.shop.manage.markets.info

data class MarketShopOwnerInfo(
    val userId : Long = 0,
    val nickname: String = "",
    val phone: String = ""
)
