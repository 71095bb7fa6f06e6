/*
 * Loads the market shops listed under the current shop's storeId for a user.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import cn.valrorio.common.models.Shop

private suspend fun loadMarketShopsFor(currentShop: Shop, userId: Long): List<MarketShopModel> {
        return fetchMarketShops(currentShop.storeId, userId)
    }
