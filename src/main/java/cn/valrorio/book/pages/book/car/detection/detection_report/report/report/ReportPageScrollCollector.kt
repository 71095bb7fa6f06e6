/*
 * Stores each emitted scroll position in reportPageScrollCache under routeKey, but only while the
 * latest state holds a positive bill id.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ReportPageScrollCollector(
    private val routeKey: String,
    private val latestState: State<ReportState>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The state is read at emit time, so a bill id that becomes positive later starts caching
        // from then on.
        if (latestState.value.billId > 0L) {
            reportPageScrollCache[routeKey] = value
        }
    }
}
