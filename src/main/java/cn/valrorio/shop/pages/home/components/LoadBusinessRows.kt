/*
 * Fetches the business salesman contacts for a resolved store id from the shared shop service.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.services.ShopBusinessContact
import cn.valrorio.common.services.shopService

suspend fun loadBusinessRows(resolvedStoreId: Long): List<ShopBusinessContact> =
    shopService.getBusinessSalesman(resolvedStoreId)
