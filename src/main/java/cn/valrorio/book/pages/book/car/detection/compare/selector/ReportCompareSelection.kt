/*
 * Sends one behavior log entry with two fixed labels through systemService.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

import cn.valrorio.common.services.systemService

internal suspend fun reportCompareSelection() {
    systemService.reportBehaviorLog("选择", "对比报告")
}
