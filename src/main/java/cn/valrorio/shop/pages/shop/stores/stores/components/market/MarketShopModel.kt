/*
 * Describes one shop in the market list; every field has a default, so an instance can be built
 * with no arguments.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

data class MarketShopModel(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "",
    val customers: Int = 0,
    val phone: String = "",
    val wx: String = "",
)
