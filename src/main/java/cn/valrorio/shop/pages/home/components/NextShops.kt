/*
 * Returns the market shops for storeId exactly as shopService.getMarketShops gives them.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.services.MarketShopItem
import cn.valrorio.common.services.shopService

/**
 * @description 首页-下一个配件城
 */
suspend fun nextShops(storeId: Long): List<MarketShopItem> {
    return shopService.getMarketShops(storeId)
}
