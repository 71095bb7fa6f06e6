/*
 * Loads page one of daily bills, twenty per page, along with the daily statistics.
 */
package cn.valrorio.book.pages.book.daily.search

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService

private suspend fun loadFirstPageResult(): Pair<DailyBillListResult, DailyStatisticsData> {
  val listResult = bookDailyBillService.getDailyList(1, 20)
  // This call starts only after the list call returns, so the two fetches run one after the other.
  val statistics = bookDailyBillService.getDailyStatistics()
  return listResult to statistics
}
