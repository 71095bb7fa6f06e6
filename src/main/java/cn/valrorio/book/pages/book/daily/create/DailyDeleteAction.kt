/*
 * Deletes a daily bill using the book id and date range held in the screen's state and returns the
 * outcome without showing any UI.
 */
package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail

internal suspend fun dailyDeleteAction(
    bill: CostRefundDailyBillDetail,
    bookDelegate: MutableState<DailyCreateBookState>,
    startDateDelegate: MutableState<String>,
    endDateDelegate: MutableState<String>
): DailyActionResult {
    return runCatching {
        val bookId = bookDelegate.value.bookId
        deleteDailyBill(
            bookId = bookId,
            billId = bill.billId,
            startDate = startDateDelegate.value,
            endDate = endDateDelegate.value
        )
    }.getOrElse {
        DailyActionResult(msg = "网络异常，请稍后再试")
    }
}
