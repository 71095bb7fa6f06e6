/*
 * Refills the shop state on reload by delegating to loadShopData.
 */
package cn.valrorio.shop.pages.shop.manage.setting

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop

private suspend fun reloadShopData(shop: MutableState<Shop?>) {
    loadShopData(shop)
}
