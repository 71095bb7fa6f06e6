/*
 * Asks the shop service to refresh the current shop's share prize and discards any failure.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import cn.valrorio.common.services.getShopService

private class RefreshShopSharePrize {
    suspend operator fun invoke() {
        runCatching {
            val shopService = getShopService()
            shopService.refreshCurrentShopSharePrize()
        }
    }
}
