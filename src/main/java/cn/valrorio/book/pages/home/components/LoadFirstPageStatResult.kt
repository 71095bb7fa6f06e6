/*
 * Returns first-page stock statistics by calling bookStockBillService.getStockStatisticsResult
 * directly, with no processing of its own.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.StockStatisticsResult
import cn.valrorio.book.services.bookStockBillService

internal suspend fun loadFirstPageStatResult(): StockStatisticsResult {
    return bookStockBillService.getStockStatisticsResult()
}
