/*
 * Loads a bill's approval records through two service calls that use the same book, bill id and
 * item type.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

suspend fun loadApprovalRecords(
    bookId: Long,
    bill: CostRefundDailyBillDetail,
    itemType: String,
): Pair<List<Map<String, Any>>, List<Map<String, Any>>> {
    val records = bookDailyBillService.getApprovalRecords(bookId, bill.billId, itemType)
    val recordsV2 = bookDailyBillService.getApprovalRecordsV2(bookId, bill.billId, itemType)
    // The first value holds the plain result and the second holds the V2 result.
    return records to recordsV2
}
