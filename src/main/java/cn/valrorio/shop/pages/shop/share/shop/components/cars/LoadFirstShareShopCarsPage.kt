/*
 * Requests the first page of shop cars for a shop's store id, without an expected total.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams

/**
 * No total is known before the first response, so expectedTotal is left out.
 */
internal suspend fun loadFirstShareShopCarsPage(
    shop: Shop,
    requestPage: Int,
    requestParams: ShopCarQueryParams,
    status: String,
    logger: Logger
) = requestShareShopCars(
    storeId = shop.storeId,
    page = requestPage,
    requestParams = requestParams,
    status = status,
    logger = logger
)
