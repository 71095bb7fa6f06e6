/*
 * Fetches a bill's approval records through both the regular and the V2 service calls, using the
 * same book id, bill id and item type.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.bookDailyBillService

suspend fun fetchApprovalRecords(
    refreshedBook: DailyCreateBookState,
    activeBill: CostRefundDailyBillDetail,
    itemType: String
): Pair<List<Map<String, Any>>, List<Map<String, Any>>> {
    val approvalRecords = bookDailyBillService.getApprovalRecords(refreshedBook.bookId, activeBill.billId, itemType)
    val approvalRecordsV2 = bookDailyBillService.getApprovalRecordsV2(refreshedBook.bookId, activeBill.billId, itemType)
    // The first element of the pair holds the regular call's records and the second the V2
    // records, so callers must unpack them in that order.
    return approvalRecords to approvalRecordsV2
}
