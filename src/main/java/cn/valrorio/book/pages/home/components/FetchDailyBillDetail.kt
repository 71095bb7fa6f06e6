/*
 * Loads the detail for one daily item, using its refundId converted to Long as the lookup key.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.DailyBillDetailResult
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyItemData

suspend fun fetchDailyBillDetail(item: DailyItemData): DailyBillDetailResult {
    return bookDailyBillService.getDailyDetail(item.refundId.toLong())
}
