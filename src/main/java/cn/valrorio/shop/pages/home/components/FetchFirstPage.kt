/*
 * Loads page 1 of a store's car list, 20 cars per page, from either the stock service or the sold
 * service depending on the status.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.shop.services.ShopCarListResult
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.shopSoldCarService
import cn.valrorio.shop.services.shopStockCarService

internal suspend fun fetchFirstPage(
    status: String,
    requestShopId: Long,
    requestParams: ShopCarQueryParams
): ShopCarListResult {
    // Only the exact string "库存" selects the stock service. Every other status, including an empty
    // one, is served from the sold list.
    return if (status == "库存") {
        shopStockCarService.getList(
            storeId = requestShopId,
            pageNum = 1,
            pageSize = 20,
            params = requestParams
        )
    } else {
        shopSoldCarService.getList(
            storeId = requestShopId,
            pageNum = 1,
            pageSize = 20,
            params = requestParams
        )
    }
}
