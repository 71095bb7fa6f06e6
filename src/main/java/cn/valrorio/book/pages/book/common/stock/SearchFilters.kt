/*
 * Fetches the StockDelFilters from the stock bill service and returns them unchanged.
 */
package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.book.services.StockDelFilters
import cn.valrorio.book.services.bookStockBillService

internal suspend fun searchFilters(): StockDelFilters {
    return bookStockBillService.getDelFilters()
}
