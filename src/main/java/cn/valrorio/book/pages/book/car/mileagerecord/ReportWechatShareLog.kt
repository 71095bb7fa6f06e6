/*
 * Sends exactly the same fixed share behavior log as reportSystemShareLog.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import cn.valrorio.common.services.systemService

internal suspend fun reportWechatShareLog() {
    systemService.reportBehaviorLog(type = "分享", content = "里程记录")
}
