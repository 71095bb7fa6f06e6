/*
 * Loads a bill's detection report through BillService and chooses which report id to request.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.DetectionReportData

/**
 * 获取检测报告数据（异步）
 */
internal suspend fun fetchDetectionReport(
    billService: BillService,
    currentBillId: Long,
    reportId: Long
): DetectionReportData {
    // A reportId of 0 falls back to the bill's stored detectionReportId. For example, 0 uses the
    // stored id, while 42 stays 42.
    val targetReportId = reportId.takeIf { it != 0L } ?: billService.getBill().detectionReportId
    return billService.getDetectionReport(currentBillId, targetReportId)
}
