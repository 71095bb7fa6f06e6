/*
 * Holds the inputs for fetching one page of score cars and runs that fetch when invoked.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams

internal class LoadPageResult(
    private val shop: Shop,
    private val requestPage: Int,
    private val requestParams: ShopCarQueryParams,
    private val logger: Logger,
) {
    /**
     * Passes shop.storeId as the shop id, and the page and params unchanged.
     */
    suspend operator fun invoke(): ScoreCarsResult = requestScoreCars(
        shopId = shop.storeId,
        page = requestPage,
        params = requestParams,
        logger = logger,
    )
}
