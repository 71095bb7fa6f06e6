/*
 * Refreshes the corp info for a chosen shop from remote by passing the current-shop state, the
 * loaded flag and the coroutine scope on to refreshShopCorpFromRemote.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * 按目标店铺从远端刷新企业信息。
 */
suspend fun refreshShopCorp(
    selectedShop: Shop,
    logger: Logger,
    currentShop: MutableState<Shop>,
    corpStateLoadedState: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    refreshShopCorpFromRemote(logger, currentShop, corpStateLoadedState, scope, selectedShop)
}
