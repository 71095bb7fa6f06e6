/*
 * Wraps the page's start handler as a no-argument function object, so it can be passed wherever a
 * plain callback is expected.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * It captures only the values the start handler takes; the shake signal and back callback used by
 * generation are not held here.
 */
internal class ReportOnStartAction(
    private val isZhongyunchuang: Boolean,
    private val scope: CoroutineScope,
    private val state: MutableState<DetectionReportPageState>,
    private val returningFromChild: MutableState<Boolean>,
    private val refreshReportsOnReturn: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
) : () -> Unit {
    /**
     * Each call forwards the captured values to bookCarDetectionReportPageOnStart, reading state
     * through the same holders it was built with.
     */
    override fun invoke() {
        bookCarDetectionReportPageOnStart(
            isZhongyunchuang = isZhongyunchuang,
            scope = scope,
            state = state,
            returningFromChild = returningFromChild,
            refreshReportsOnReturn = refreshReportsOnReturn,
            latestOnNavigate = latestOnNavigate,
        )
    }
}
