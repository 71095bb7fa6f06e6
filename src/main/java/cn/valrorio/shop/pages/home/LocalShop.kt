/*
 * Loads a shop by id from shopService. Ids of zero or below skip the call and yield null.
 */
package cn.valrorio.shop.pages.home

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun localShop(expectedShopId: Long): Shop? =
    if (expectedShopId <= 0L) null else shopService.getShop(expectedShopId)
