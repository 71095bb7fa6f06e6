/*
 * Reloads the market state for a chosen shop by passing the logger, state holder and shop on to
 * loadMarkets.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

/**
 * 按目标店铺重新加载市场信息。
 */
suspend fun refreshMarkets(
    selectedShop: Shop,
    logger: Logger,
    marketState: MutableState<ShopManageMarketState>,
) {
    loadMarkets(logger, marketState, selectedShop)
}
