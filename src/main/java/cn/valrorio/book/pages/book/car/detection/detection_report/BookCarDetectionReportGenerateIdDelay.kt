/*
 * Waits briefly, then runs the report page's generate handler, forwarding every argument it was
 * given unchanged so the handler sees the same page state, signals and navigation callbacks.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun bookCarDetectionReportGenerateIdDelay(
    scope: CoroutineScope,
    state: MutableState<DetectionReportPageState>,
    checkButtonShakeSignal: MutableLongState,
    isZhongyunchuang: Boolean,
    returningFromChild: MutableState<Boolean>,
    refreshReportsOnReturn: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
    latestOnBack: State<() -> Unit>,
) {
        // The pause is half a second; if the calling coroutine is cancelled while waiting, the
        // generate handler is never called.
        delay(500)
        bookCarDetectionReportPageOnGenerate(
            scope,
            state,
            checkButtonShakeSignal,
            isZhongyunchuang,
            returningFromChild,
            refreshReportsOnReturn,
            latestOnNavigate,
            latestOnBack,
        )
}
