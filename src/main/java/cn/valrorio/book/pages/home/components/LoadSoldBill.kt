/*
 * Fetches one sold bill through the batch lookup by id, or returns null when no returned entry
 * matches.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.Bill

suspend fun loadSoldBill(billId: Long): Bill? {
    val list = bookSoldBillService.getSoldBillsByIds(listOf(billId))
    return list.firstOrNull { item -> item.billId == billId }
}
