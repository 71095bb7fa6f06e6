/*
 * Loads a later page of a store's car list at 20 cars per page, so page numbers line up with
 * fetchFirstPage; for example, nextPage 2 covers cars 21 to 40.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.shop.services.ShopCarListResult
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.shopSoldCarService
import cn.valrorio.shop.services.shopStockCarService

internal suspend fun fetchNextPage(
    status: String,
    requestShopId: Long,
    nextPage: Int,
    requestParams: ShopCarQueryParams
): ShopCarListResult {
    // The same rule as the first page applies: only "库存" goes to the stock service, and anything
    // else goes to the sold service.
    return if (status == "库存") {
        shopStockCarService.getList(
            storeId = requestShopId,
            pageNum = nextPage,
            pageSize = 20,
            params = requestParams
        )
    } else {
        shopSoldCarService.getList(
            storeId = requestShopId,
            pageNum = nextPage,
            pageSize = 20,
            params = requestParams
        )
    }
}
