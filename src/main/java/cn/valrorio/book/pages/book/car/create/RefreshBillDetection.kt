/*
 * Reloads the bill detail for the current user and book, then returns that bill's detection
 * report.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.DetectionReportData

suspend fun refreshBillDetection(
  billService: BillService,
  billId: Long,
  params: Map<String, Any>,
): DetectionReportData {
  billService.getBillDetail(
    billId = billId,
    userId = billService.currentUserId(),
    bookId = currentBookId(params),
  )
  // Takes the id from the bill the service just loaded, not from the billId argument.
  return billService.getDetectionReport(billService.bill.billId)
}
