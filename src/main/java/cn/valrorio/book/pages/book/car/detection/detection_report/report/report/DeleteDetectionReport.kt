/*
 * Posts a delete request with the current user id and the report id read from state, and returns
 * the raw response untyped.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun deleteDetectionReport(state: MutableState<ReportState>): Any? {
	return httpManager.post(
		"bill/delete/detectionReport",
		mapOf(
			"userId" to currentUserId(),
			"reportId" to state.value.report.reportId,
		)
	)
}
