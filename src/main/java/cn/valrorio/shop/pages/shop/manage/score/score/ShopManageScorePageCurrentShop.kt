/*
 * File-private helper that suspends to fetch the current shop from the shop service.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

private suspend fun loadCurrentShop(): Shop? {
    return shopService.getCurrentShop()
}
