/*
 * Suspending wrapper that returns the person filter list straight from bookComplexBillService, so
 * it must run inside a coroutine or another suspend function.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.common.models.PersonFilterRef

suspend fun loadPersonFilters(): List<PersonFilterRef> {
    return bookComplexBillService.getComplexGetcarPersons()
}
