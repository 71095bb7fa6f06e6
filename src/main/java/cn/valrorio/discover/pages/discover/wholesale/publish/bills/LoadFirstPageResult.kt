/*
 * Requests only pageIndex 1 with pageSize 50 from the stock list service.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService

internal suspend fun loadFirstPageResult(): StockBillListResult {
    return bookStockBillService.getStockList(pageIndex = 1, pageSize = 50)
}
