/*
 * Fetches SoldHechePersonRef entries from bookSoldBillService's getSoldHechePersonList, suspending
 * until the service call returns.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.book.services.SoldHechePersonRef

internal suspend fun loadHechePersonList(): List<SoldHechePersonRef> {
    return bookSoldBillService.getSoldHechePersonList()
}
