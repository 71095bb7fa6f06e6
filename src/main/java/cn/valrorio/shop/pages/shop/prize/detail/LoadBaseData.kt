/*
 * Refreshes the current shop's share-prize data through the shop service; the result may be null.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

private suspend fun loadBaseData(): Shop? =
    shopService.refreshCurrentShopSharePrize()
