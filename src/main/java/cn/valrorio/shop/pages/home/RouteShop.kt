/*
 * Fetches ShopInfo for a shop's store and a user. The storeId is converted to Long for
 * shopService.
 */
package cn.valrorio.shop.pages.home

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.common.services.shopService

internal suspend fun routeShop(
    shop: Shop,
    userId: Long
): ShopInfo? = shopService.getShopInfo(shop.storeId.toLong(), userId)
