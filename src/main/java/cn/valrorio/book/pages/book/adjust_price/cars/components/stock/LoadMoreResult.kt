/*
 * Fetches page nextPage of stock bills at 20 per page, the same size as loadFirstPageResult, so
 * page boundaries line up; ids go through requestIds.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService

private suspend fun loadMoreResult(
  nextPage: Int,
  filterByIds: Boolean,
  ids: List<Any>,
): StockBillListResult {
  return bookStockBillService.getStockList(nextPage, 20, requestIds(filterByIds, ids))
}
