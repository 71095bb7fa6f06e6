/*
 * Requests the caller-chosen page of the stock bill list, passing the same 20 as the first-page
 * load.
 */
package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService

internal suspend fun loadMoreResult(nextPage: Int): StockBillListResult {
    return bookStockBillService.getStockList(nextPage, 20)
}
