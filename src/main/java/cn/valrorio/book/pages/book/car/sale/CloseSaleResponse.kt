/*
 * Sends the close request for one sale item, passing the book id, bill id and current saleId read
 * from state, plus the item's itemId, to closeSaleSendBookset and returning its result pair
 * unchanged.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.CommonSaleItem

suspend fun closeSaleResponse(
    item: BillSaleSubItem,
    bookId: MutableState<Long>,
    billId: MutableState<Long>,
    currentSale: MutableState<CommonSaleItem>
): Pair<Boolean, String> {
    return closeSaleSendBookset(
        bookId = readBookId(bookId),
        detailId = readBillId(billId),
        xsId = readCurrentSale(currentSale).saleId,
        itemId = item.itemId
    )
}
