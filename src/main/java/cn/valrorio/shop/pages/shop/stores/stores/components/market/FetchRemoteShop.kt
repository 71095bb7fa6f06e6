/*
 * Resolves the store behind a market list entry for a user, passing on only its storeId.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import cn.valrorio.common.models.Shop

private suspend fun fetchRemoteShop(item: MarketShopModel, userId: Long): Shop? {
    return fetchStoreInfo(item.storeId, userId)
}
