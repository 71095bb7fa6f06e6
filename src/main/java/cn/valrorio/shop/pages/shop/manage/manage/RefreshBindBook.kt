/*
 * Reloads the bind-book state for a chosen shop by passing the logger, state holder and shop on to
 * loadBindBook.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

/**
 * 按目标店铺加载绑定信息。
 */
suspend fun refreshBindBook(
    selectedShop: Shop,
    logger: Logger,
    bindBookState: MutableState<BindBookState>,
) {
    loadBindBook(logger, bindBookState, selectedShop)
}
