/*
 * Suspending loader that fetches the daily person filter refs from the daily bill service.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyPersonFilterRef

internal suspend fun loadDailyPersons(): List<DailyPersonFilterRef> {
    val service = bookDailyBillService
    // The service's list is returned as is.
    return service.getDailyPersons()
}
