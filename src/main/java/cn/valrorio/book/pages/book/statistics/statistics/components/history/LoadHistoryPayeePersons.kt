/*
 * A suspending call that fetches the history payee person list from the shared history bill
 * service.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.book.services.bookHistoryBillService
import cn.valrorio.common.models.PersonFilterRef

suspend fun loadHistoryPayeePersons(): List<PersonFilterRef> =
    bookHistoryBillService.getHistoryPayeePersons()
