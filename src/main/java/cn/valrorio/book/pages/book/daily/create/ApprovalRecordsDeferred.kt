/*
 * Loads approval records for a saved bill from the daily bill service, passing book id, bill id
 * and approval type.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.bookDailyBillService

suspend fun approvalRecordsDeferred(
    isCreate: Boolean,
    bill: CostRefundDailyBillDetail,
    book: DailyCreateBookState,
    approvalType: String
): List<Map<String, Any?>> {
    // New or unsaved bills yield an empty list.
    if (isCreate || bill.billId <= 0L) return emptyList()
    return bookDailyBillService.getApprovalRecords(book.bookId, bill.billId, approvalType)
}
