/*
 * Reports a share behavior log with fixed type and content labels.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import cn.valrorio.common.services.systemService

internal suspend fun reportSystemShareLog() {
    systemService.reportBehaviorLog(type = "分享", content = "里程记录")
}
