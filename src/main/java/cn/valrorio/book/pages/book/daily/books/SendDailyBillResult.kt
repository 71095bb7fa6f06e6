/*
 * Sends the chosen book's id with the current payload's bill id and date range to
 * bookDailyBillService, returning its result.
 */
package cn.valrorio.book.pages.book.daily.books

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailySendBillResult
import cn.valrorio.book.services.bookDailyBillService

internal suspend fun sendDailyBillResult(
    book: DailyBookItem,
    billPayload: MutableState<DailyBillPayload>
): DailySendBillResult = bookDailyBillService.sendDailyBill(
    book.bookId,
    billPayload.value.billId,
    billPayload.value.startDate,
    billPayload.value.endDate
)
