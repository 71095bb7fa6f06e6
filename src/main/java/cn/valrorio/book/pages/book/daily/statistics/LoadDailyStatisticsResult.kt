/*
 * Fetches the daily statistics bills by delegating to bookDailyBillService.
 */
package cn.valrorio.book.pages.book.daily.statistics

import cn.valrorio.book.services.bookDailyBillService

private suspend fun loadDailyStatisticsResult() = bookDailyBillService.getDailyStatisticsBills()
