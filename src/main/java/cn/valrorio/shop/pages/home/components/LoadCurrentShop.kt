/*
 * Loads a shop by id, or the current shop when storeId is not positive, and returns a copy
 * carrying its corporate info.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

suspend fun loadCurrentShop(storeId: Long): Shop? {
    val cur = if (storeId > 0) shopService.getShop(storeId) else shopService.getCurrentShop()
    val info = shopService.getShopCorpInfo(storeId)
    // Returns null when no shop is found, even if corp info was loaded.
    if (cur == null) return null
    // Missing corp fields become empty strings, and null entries in corps are dropped.
    return cur.copy(
        corpName = info?.corpName ?: "",
        corpLicense = info?.corpLicense ?: "",
        bindCorp = info?.bindCorp ?: "",
        corpStatus = info?.corpStatus ?: "",
        corps = info?.corps?.filterNotNull() ?: kotlin.collections.emptyList(),
    )
}
