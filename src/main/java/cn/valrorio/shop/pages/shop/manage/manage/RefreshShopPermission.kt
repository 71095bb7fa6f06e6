/*
 * Refreshes permissions for a chosen shop from remote by passing the logger, the scope and the
 * current-shop state on to refreshShopPermissionFromRemote.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * 按目标店铺从远端刷新权限。
 */
suspend fun refreshShopPermission(
    selectedShop: Shop,
    logger: Logger,
    scope: CoroutineScope,
    currentShop: MutableState<Shop>,
) {
    refreshShopPermissionFromRemote(logger, scope, currentShop, selectedShop)
}
