/*
 * Returns bookHistoryBillService.getHistorySalePersons's list unchanged; it suspends, so callers
 * need a coroutine.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.book.services.bookHistoryBillService
import cn.valrorio.common.models.PersonFilterRef

suspend fun loadSalePersons(): List<PersonFilterRef> {
    return bookHistoryBillService.getHistorySalePersons()
}
