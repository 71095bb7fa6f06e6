/*
 * Suspends until bookAllBillService.getAllPayPersons returns, then passes its PersonFilterRef list
 * through unchanged.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun loadPayPersons(): List<PersonFilterRef> {
    return bookAllBillService.getAllPayPersons()
}
