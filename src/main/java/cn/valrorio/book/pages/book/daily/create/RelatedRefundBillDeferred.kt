package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.bookDailyBillService

internal suspend fun relatedRefundBillDeferred(
    targetBill: CostRefundDailyBillDetail
): CostRefundDailyBillDetail? {
    // Only bills linked to a refund (refund type 1 or 2) have a related bill to load
    if (targetBill.refundId <= 0L ||
        (targetBill.refund != 1 && targetBill.refund != 2)
    ) {
        return null
    }
    // Fetch the linked bill by its refund id; lookup failure yields null rather than throwing.
    val result = bookDailyBillService.getDailyDetail(targetBill.refundId)
    return if (result.success) {
        // The raw response is converted using the converted bill as the starting value.
        toDailyCreateBill(result.raw, toDailyCreateBill(result.bill))
    } else {
        null
    }
}
