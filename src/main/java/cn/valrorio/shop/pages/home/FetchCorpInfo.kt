/*
 * Fetches the ShopCorpInfo for a store and user from shopService; the result may be null.
 */
package cn.valrorio.shop.pages.home

import cn.valrorio.common.services.ShopCorpInfo
import cn.valrorio.common.services.shopService

internal suspend fun fetchCorpInfo(
    storeId: Long,
    userId: Long
): ShopCorpInfo? = shopService.getShopCorpInfo(storeId, userId)
