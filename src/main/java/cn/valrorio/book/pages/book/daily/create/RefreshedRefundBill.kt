/*
 * Reloads the refund bill linked to the active bill and attaches contact persons to it, or keeps
 * the state's current value.
 */
package cn.valrorio.book.pages.book.daily.create

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPersonRef
import cn.valrorio.book.services.bookDailyBillService

private suspend fun refreshedRefundBill(
    activeBill: CostRefundDailyBillDetail,
    contactPersons: Map<Long, CostRefundDailyPersonRef>,
    refundBill: MutableState<CostRefundDailyBillDetail>
): CostRefundDailyBillDetail {

    // The lookup uses the active bill's refundId, not its billId.
    val result = bookDailyBillService.getDailyDetail(activeBill.refundId)

    // On failure keep the refund bill that is already shown
    return if (result.success) {
        // The typed bill is converted first, and that result is passed to the raw payload's
        // conversion before contact persons are merged in.
        withContactPersons(
            bill = result.raw.toDailyCreateBill(result.bill.toDailyCreateBill()),
            contactPersons = contactPersons
        )
    } else {
        refundBill.value
    }
}
