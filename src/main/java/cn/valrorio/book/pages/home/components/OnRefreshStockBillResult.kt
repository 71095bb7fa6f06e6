/*
 * Refreshes one stock bill by wrapping its id in a one-element list for the batch
 * getStockBillsByIds lookup.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.StockBillsByIdsResult
import cn.valrorio.book.services.bookStockBillService

// 只拉取单条 bill。
internal suspend fun onRefreshStockBillResult(billId: Long): StockBillsByIdsResult {
    return bookStockBillService.getStockBillsByIds(listOf(billId))
}
