/*
 * Requests shop cars for the resolved shop's store id, passing the caller's known total so the
 * request can check it.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams

/**
 * Differs from loadFirstShareShopCarsPage only by passing total as expectedTotal.
 */
internal suspend fun loadAllShareShopCars(
    shop: Shop,
    requestPage: Int,
    requestParams: ShopCarQueryParams,
    status: String,
    logger: Logger,
    total: Int
) = requestShareShopCars(
    storeId = shop.storeId,
    page = requestPage,
    requestParams = requestParams,
    status = status,
    logger = logger,
    expectedTotal = total
)
