/*
 * Resolves the bill detail to show, returning the seed unchanged unless a remote fetch is needed
 * and succeeds.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.services.bookDailyBillService

suspend fun detailDeferred(
    isCreate: Boolean,
    detailBillId: Long,
    detailLoaded: Boolean,
    seed: CostRefundDailyBillDetail
): CostRefundDailyBillDetail {
    // No fetch happens when creating, when the id is not positive, or when detail is already
    // loaded.
    if (isCreate || detailBillId <= 0L || detailLoaded) {
        return seed
    }
    val res = bookDailyBillService.getDailyDetail(detailBillId)
    // On failure the seed is kept, so the caller never loses its current bill.
    return if (res.success) toDailyCreateBill(res.raw, toDailyCreateBill(res.bill)) else seed
}
