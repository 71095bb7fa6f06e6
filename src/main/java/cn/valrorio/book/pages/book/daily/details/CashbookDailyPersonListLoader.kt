/*
 * Returns the daily person filter references from bookDailyBillService and ignores the scope it is
 * given.
 */
package cn.valrorio.book.pages.book.daily.details

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyPersonFilterRef

import kotlinx.coroutines.CoroutineScope

private class CashbookDailyPersonListLoader : suspend (CoroutineScope) -> List<DailyPersonFilterRef> {
    override suspend fun invoke(scope: CoroutineScope): List<DailyPersonFilterRef> {
        return bookDailyBillService.getDailyPersons()
    }
}
