/*
 * Fetches a bill's approval records from two service calls and returns both lists as a pair.
 */
package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.bookDailyBillService

private suspend fun approvalRecords(
    bill: CostRefundDailyBillDetail,
    itemType: String,
    book: MutableState<DailyCreateBookState>
):
    Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {

    val classic = bookDailyBillService.getApprovalRecords(book.value.bookId, bill.billId, itemType)

    // This second request runs after the first one, and its list becomes the pair's second
    // element.
    val flow = bookDailyBillService.getApprovalRecordsV2(book.value.bookId, bill.billId, itemType)
    return classic to flow
}
