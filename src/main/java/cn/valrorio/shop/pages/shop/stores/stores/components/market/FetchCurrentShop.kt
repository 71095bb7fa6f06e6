/*
 * Looks up the shop currently in use by delegating to the shared shop service.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun fetchCurrentShop(): Shop? = shopService.getCurrentShop()
