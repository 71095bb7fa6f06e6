/*
 * Suspend action that ignores its scope and logs one fixed share event through systemService's
 * behaviour log.
 */
package cn.valrorio.book.pages.book.car.maintenance

import cn.valrorio.common.services.systemService
import kotlinx.coroutines.CoroutineScope

internal class DoSystemShareReport : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        systemService.reportBehaviorLog("分享", "维保记录")
    }
}
