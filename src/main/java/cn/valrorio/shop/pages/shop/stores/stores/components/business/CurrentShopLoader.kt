/*
 * Suspending wrapper that returns shopService's current shop, or null when it yields none.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun loadCurrentShop(): Shop? = shopService.getCurrentShop()
