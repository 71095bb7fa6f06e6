/*
 * Refreshes the setting page's shop state by delegating to loadShopData.
 */
package cn.valrorio.shop.pages.shop.manage.setting

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop

private suspend fun refreshSettingShop(shop: MutableState<Shop?>) {
    loadShopData(shop)
}
