/*
 * Suspends on the complex bill service and returns its Heche person filter list as is.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.services.bookComplexBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun loadHechePersonList(): List<PersonFilterRef> {
    return bookComplexBillService.getComplexHechePersons()
}
