/*
 * Fetches page 1 at 20 items and the statistics, both using the service's current filter params,
 * one after the other.
 */
package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.getBookDailyBillService

/**
 * 加载当前参数的第一页账单和统计。
 */
internal suspend fun loadFirstPageResult(): Pair<DailyBillListResult, DailyStatisticsData> {
    val result = getBookDailyBillService().getDailyList(pageIndex = 1, pageSize = 20)
    // Runs only after the list call returns; the pair is list first, statistics second.
    val data = getBookDailyBillService().getDailyStatistics()
    return result to data
}
