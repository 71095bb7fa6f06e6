/*
 * Reloads every row already shown in one request, plus fresh statistics.
 */
package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.book.services.DailyBillListResult
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.getBookDailyBillService

/**
 * 按当前已加载数量重新获取列表和统计。
 */
internal suspend fun refreshCurrentResult(loadedCount: Int): Pair<DailyBillListResult, DailyStatisticsData> {
    // Page 1 sized to loadedCount covers all loaded rows: three loaded pages of 20 give
    // loadedCount 60 and one request for 60 items.
    val result = getBookDailyBillService().getDailyList(pageIndex = 1, pageSize = loadedCount)
    val data = getBookDailyBillService().getDailyStatistics()
    return result to data
}
