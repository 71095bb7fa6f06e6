/*
 * Asks the server to generate a PDF for the report held in state, sending the code flag as
 * hasCode, and returns the response untyped.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

internal suspend fun sharePdf(code: Boolean, state: MutableState<ReportState>): Any? {
	return httpManager.post(
		"bill/gen/detectionPdf",
		mapOf(
			"userId" to currentUserId(),
			"reportId" to state.value.report.reportId,
			"hasCode" to code,
		)
	)
}
