/*
 * Fetches daily statistics for the first page through the service's no-argument statistics call.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService

suspend fun fetchDailyStatisticsForFirstPage(): DailyStatisticsData {
    return bookDailyBillService.getDailyStatistics()
}
