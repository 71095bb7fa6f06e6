/*
 * When a Compose effect is disposed, this reports leaving the page for the stored visit id in a
 * coroutine on the given scope and logs any failure instead of throwing.
 */
package cn.valrorio.book.pages.book.car.export_car

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.services.systemService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class VisitLeaveDisposable(
    private val scope: CoroutineScope,
    private val visitIdDelegate: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        val effectiveVisitId = readVisitId(visitIdDelegate)
        // Ids of zero or below are skipped, so no call is made.
        if (effectiveVisitId > 0) {
            // The leave call is launched because dispose cannot suspend.
            scope.launch {
                // A null exception message is logged as an empty string.
                runCatching { systemService.leavePage(effectiveVisitId) }
                    .onFailure { logger.error("[ExportCar] leave page failed", it.message ?: "") }
            }
        }
    }
}
