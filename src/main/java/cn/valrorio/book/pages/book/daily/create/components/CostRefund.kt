/*
 * Fetches two sets of approval records for one cost-refund bill, keyed by book, bill id and item
 * type, and returns both together.
 */
package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.book.services.bookDailyBillService

suspend fun loadApprovalRecords(
    bookId: Long,
    bill: CostRefundDailyBillDetail,
    itemType: String
): Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
    val applicationResult = bookDailyBillService.getApprovalRecords(bookId, bill.billId, itemType)
    // This lookup starts only after the first one returns, so the two never run concurrently.
    val approvalResult = bookDailyBillService.getApprovalRecordsV2(bookId, bill.billId, itemType)
    // The first element holds the getApprovalRecords result and the second holds the
    // getApprovalRecordsV2 result.
    return applicationResult to approvalResult
}
