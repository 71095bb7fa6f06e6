/*
 * Keeps market shop lists in memory for the whole process, keyed by shop ID. A separate loaded set
 * lets a cached empty list be told apart from a list that was never loaded.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.services.MarketShopItem

/**
 * 市场店铺列表内存缓存（按店铺 ID）
 */
internal object ShopMarketCache {
    private val loadedShopIds = mutableSetOf<Long>()
    private val shopsMap = mutableMapOf<Long, List<MarketShopItem>>()

    fun isLoaded(shopId: Long): Boolean = shopId in loadedShopIds

    fun getShops(shopId: Long): List<MarketShopItem> = shopsMap[shopId] ?: emptyList()

    fun setShops(shopId: Long, shops: List<MarketShopItem>) {
        // Non-positive IDs are ignored, so isLoaded stays false for them and getShops returns an
        // empty list.
        if (shopId <= 0) return
        loadedShopIds.add(shopId)
        shopsMap[shopId] = shops
    }
}
