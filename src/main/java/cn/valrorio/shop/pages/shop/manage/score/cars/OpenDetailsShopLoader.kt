/*
 * Returns the shop from shopService.refreshCurrentShopSharePrize, which may be null.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal class OpenDetailsShopLoader {
    suspend operator fun invoke(): Shop? = shopService.refreshCurrentShopSharePrize()
}
