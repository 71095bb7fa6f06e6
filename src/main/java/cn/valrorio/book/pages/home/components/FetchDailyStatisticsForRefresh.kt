/*
 * Fetches daily statistics on refresh, using the same service call as the first-page fetch.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService

suspend fun fetchDailyStatisticsForRefresh(): DailyStatisticsData {
    return bookDailyBillService.getDailyStatistics()
}
