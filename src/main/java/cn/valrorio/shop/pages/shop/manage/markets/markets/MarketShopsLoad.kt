/*
 * Runs loadShop with the page params, then getShops; as sequential suspend calls, getShops starts
 * only after loadShop returns.
 */
package cn.valrorio.shop.pages.shop.manage.markets.markets

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

internal suspend fun loadMarketShops(
    params: Map<String, Any?>,
    currentShop: MutableState<Shop?>,
    logger: Logger,
    shops: MutableState<List<MarketShopInfo>>,
    applyList: MutableState<List<MarketApplyInfo>>
) {
    loadShop(params, currentShop)
    getShops(logger, currentShop, shops, applyList)
}
