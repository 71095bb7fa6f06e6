/*
 * Suspends until the daily bill service returns the person filter references, then hands them back
 * unchanged.
 */
package cn.valrorio.book.pages.book.daily.statistics

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyPersonFilterRef

private suspend fun loadDailyPersons(): List<DailyPersonFilterRef> {
    return bookDailyBillService.getDailyPersons()
}
