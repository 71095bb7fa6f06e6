/*
 * Launches a coroutine on the receiver scope that logs a share event for the battery report,
 * returning without waiting for it.
 */
package cn.valrorio.book.pages.book.car.battery_report

import cn.valrorio.common.services.systemService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.reportShareBehavior() {
    launch {
        systemService.reportBehaviorLog("分享", "电池报告")
    }
}
