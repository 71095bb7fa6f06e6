/*
 * Requests page 1 of the stock bill list, passing 20 as loadMoreResult also does.
 */
package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService

internal suspend fun loadFirstPageResult(): StockBillListResult {
    return bookStockBillService.getStockList(1, 20)
}
