/*
 * Runs cleanup when a Compose disposable effect ends. If the route has a return event, it first
 * fires that event as sticky, carrying the car id. It then leaves the latest page visit in a
 * coroutine on the given scope.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReturnEventDisposable(
    private val routeState: WholesaleRouteState,
    private val latestPageVisitId: State<Int>,
    private val scope: CoroutineScope
) : DisposableEffectResult {
    override fun dispose() {
        if (routeState.returnEvent.isNotBlank()) {
            EventUtil.fireSticky(routeState.returnEvent, mapOf("id" to routeState.id))
        }
        // The visit id is read from State at dispose time, so later updates count; ids of 0 or
        // below are skipped.
        val visitId = latestPageVisitId.value
        if (visitId > 0) {
            scope.launch {
                // runCatching keeps a failing leave call from throwing inside the launched
                // coroutine.
                runCatching { systemService.leavePage(visitId) }
            }
        }
    }
}
