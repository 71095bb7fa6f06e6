/*
 * Sends one behavior log entry through the system service and discards any exception the call
 * raises.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import cn.valrorio.common.services.getSystemService

private class ReportPrizeView {
    suspend operator fun invoke() {
        runCatching {
            val systemService = getSystemService()
            systemService.reportBehaviorLog("查看", "店铺抽奖")
        }
    }
}
