/*
 * Fetches page 1 of the stock bill list at 20 bills per page, with the id filter built by
 * requestIds from the flag and ids.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService

private suspend fun loadFirstPageResult(
  filterByIds: Boolean,
  ids: List<Any>,
): StockBillListResult {
  return bookStockBillService.getStockList(1, 20, requestIds(filterByIds, ids))
}
