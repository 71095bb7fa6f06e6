/*
 * Suspending pass-through that returns whatever Shop, or null,
 * shopService.refreshCurrentShopSharePrize() yields.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun refreshCurrentShop(): Shop? {
    return shopService.refreshCurrentShopSharePrize()
}
