/*
 * Loads the first page of daily bills (page 1, 20 rows) and then the daily statistics, and returns
 * both as a pair; the scope argument is not used.
 */
package cn.valrorio.book.pages.book.daily.details

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService

import kotlinx.coroutines.CoroutineScope

private class CashbookDailyFirstPageLoader : suspend (CoroutineScope) -> Pair<DailyBillListResult, DailyStatisticsData> {
    override suspend fun invoke(scope: CoroutineScope): Pair<DailyBillListResult, DailyStatisticsData> {
        val page =
            bookDailyBillService.getDailyList(1, 20)

        // Runs only after the page call returns, since both are sequential suspend calls.
        val stats =
            bookDailyBillService.getDailyStatistics()

        return page to stats
    }
}
