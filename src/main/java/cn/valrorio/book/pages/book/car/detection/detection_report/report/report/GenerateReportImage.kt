/*
 * Requests a report image for a book and detection id, taking the type from state.info rather than
 * from a separate info argument.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import cn.valrorio.core.services.httpManager

internal suspend fun generateReportImage(userId: Long, state: ReportState, detectionId: Long): Any? {
	return httpManager.post(
		"bill/generate/reportImg",
		mapOf(
			"userId" to userId,
			"bookId" to state.bookId,
			"detectionId" to detectionId,
			"type" to state.info.type,
		)
	)
}
