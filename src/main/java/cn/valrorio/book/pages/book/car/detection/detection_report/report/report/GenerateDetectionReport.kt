/*
 * Builds the generate request from two sources: book, bill, detection person and date come from
 * ReportState, while the three image fields and the type come from ReportInfo.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import cn.valrorio.core.services.httpManager

internal suspend fun generateDetectionReport(userId: Long, state: ReportState, info: ReportInfo): Any? {
	return httpManager.post(
		"bill/generate/detectionReport",
		mapOf(
			"userId" to userId,
			"bookId" to state.bookId,
			"billId" to state.billId,
			"skeletonImg" to info.skeletonImg,
			"facadeImg" to info.facadeImg,
			"interiorImg" to info.interiorImg,
			"detectionPerson" to state.detectionInfo.person.toPayload(),
			"detectionDate" to state.detectionInfo.date,
			"type" to info.type,
		)
	)
}
