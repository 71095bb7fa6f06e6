/*
 * Refreshes a shop's share-prize data first and then its living data.
 */
package cn.valrorio.shop.pages.home

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun refreshShopLiving(shop: Shop): Shop {
    // If shopService returns null here, the incoming shop is used.
    val sharePrizeShop = shopService.refreshCurrentShopSharePrize() ?: shop
    val livingShop = shopService.refreshCurrentShopLiving(sharePrizeShop)
    // If the living refresh returns null, the share-prize result is kept.
    return livingShop ?: sharePrizeShop
}
