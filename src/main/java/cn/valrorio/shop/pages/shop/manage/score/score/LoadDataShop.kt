/*
 * Suspends while asking the shop service for the current shop, which may be null.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun loadDataCurrentShop(): Shop? {
    return shopService.getCurrentShop()
}
