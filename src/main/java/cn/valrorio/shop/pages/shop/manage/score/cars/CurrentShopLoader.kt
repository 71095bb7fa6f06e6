/*
 * Fetches the current shop from the shared shop service, suspending until it returns.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.services.shopService

internal class CurrentShopLoader {
    suspend fun load() = shopService.getCurrentShop()
}
