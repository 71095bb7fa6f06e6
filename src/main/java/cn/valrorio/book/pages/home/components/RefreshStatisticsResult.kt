/*
 * Refresh path for statistics, which makes the same getStockStatisticsResult call as
 * loadFirstPageStatResult and returns the same type.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.StockStatisticsResult
import cn.valrorio.book.services.bookStockBillService

internal suspend fun refreshStatisticsResult(): StockStatisticsResult {
    return bookStockBillService.getStockStatisticsResult()
}
