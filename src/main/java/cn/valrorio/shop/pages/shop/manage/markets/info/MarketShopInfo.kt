/*
 * Store display data plus its owner; every field has a default, so MarketShopInfo() needs no
 * arguments.
 */
package cn.valrorio.shop.pages.shop.manage.markets.info

data class MarketShopInfo(
    val storeId : Long = 0,
    val storeName: String = "",
    val storeBg: String = "",
    val storePortrait: String = "",
    val stockCount: Int = 0,
    val owner: MarketShopOwnerInfo = MarketShopOwnerInfo()
)
