/*
 * Logs a share behavior event with two fixed labels, the same ones the WeChat share report sends.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.common.services.systemService

internal suspend fun reportSystemShareBehavior() {
    systemService.reportBehaviorLog("分享", "出险记录")
}
