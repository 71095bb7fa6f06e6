/*
 * Sends one POST linking a bill to a detection report, using the current user and the bill id from
 * state; when bind is false, -1 is sent instead of the report id.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun bindDetectionReport(bind: Boolean, state: MutableState<ReportState>): Any? {
	return httpManager.post(
		"bill/bind/detectionReport",
		mapOf(
			"userId" to currentUserId(),
			"billId" to state.value.billId,
			"reportId" to if (bind) state.value.report.reportId else -1L,
		)
	)
}
