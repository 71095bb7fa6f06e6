/*
 * Requests the brand filter options for one store, sale status and query, for a given page.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.shop.services.ShopCarBrandScope
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.getShopCarBrandScope

/**
 * 读取当前搜索条件下的品牌筛选选项。
 */
internal suspend fun fetchBrandScope(
    requestShopId: Long,
    requestStatus: String,
    requestParams: ShopCarQueryParams,
    requestPageNum: Int
): Result<ShopCarBrandScope> {
    // Page size is fixed at 20, the same as the car list loaders. Success or failure is carried in
    // the Result returned by the service.
    return getShopCarBrandScope(
        storeId = requestShopId,
        saleStatus = requestStatus,
        params = requestParams,
        pageNum = requestPageNum,
        pageSize = 20
    )
}
