/*
 * Fetches one further page of daily bills, using the page number given at construction and the
 * same page size of 20 as the first page.
 */
package cn.valrorio.book.pages.book.daily.details

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.bookDailyBillService

import kotlinx.coroutines.CoroutineScope

private class CashbookDailyMorePageLoader(
    private val nextPage: Int,
) : suspend (CoroutineScope) -> DailyBillListResult {
    override suspend fun invoke(scope: CoroutineScope): DailyBillListResult {
        // nextPage is fixed per instance, so each later page needs a new loader.
        return bookDailyBillService.getDailyList(nextPage, 20)
    }
}
