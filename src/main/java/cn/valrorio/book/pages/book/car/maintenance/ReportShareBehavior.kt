/*
 * Suspend action that logs a fixed share event for maintenance records via systemService; its
 * scope argument goes unused.
 */
package cn.valrorio.book.pages.book.car.maintenance

import cn.valrorio.common.services.systemService
import kotlinx.coroutines.CoroutineScope

internal class ReportShareBehavior : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        systemService.reportBehaviorLog("分享", "维保记录")
    }
}
