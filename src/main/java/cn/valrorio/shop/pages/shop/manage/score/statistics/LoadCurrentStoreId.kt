/*
 * Returns the current shop's storeId, or 0 when that lookup yields null.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

import cn.valrorio.common.services.shopService

internal suspend fun loadCurrentStoreId(): Int {
    return shopService.getCurrentShop()?.storeId ?: 0
}
