/*
 * Fetches the sold sale persons from bookSoldBillService as PersonFilterRef entries, suspending
 * until the call returns.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun loadSalePersonList(): List<PersonFilterRef> {
    return bookSoldBillService.getSoldSalePersons()
}
