/*
 * Fetches the getcar person list from the stock bill service and returns it unchanged.
 */
package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun getcarPersonContacts(): List<PersonFilterRef> {
    return bookStockBillService.getStockGetcarPersons()
}
