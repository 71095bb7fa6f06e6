/*
 * Picks the home page shop, preferring a positive storeId over the current shop.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

/**
 * @description 首页-最新门店
 */
suspend fun latestShop(storeId: Long): Shop? {
    if (storeId <= 0L) {
        return shopService.getCurrentShop()
    }

    // A null lookup for the given id also falls back to the current shop.
    return shopService.getShop(storeId) ?: shopService.getCurrentShop()
}
