/*
 * Suspending wrapper that returns shopService's business contact list for the given store ID
 * unchanged.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import cn.valrorio.common.services.ShopBusinessContact
import cn.valrorio.common.services.shopService

internal suspend fun loadBusinessSalesman(storeId: Long): List<ShopBusinessContact> = shopService.getBusinessSalesman(storeId)
