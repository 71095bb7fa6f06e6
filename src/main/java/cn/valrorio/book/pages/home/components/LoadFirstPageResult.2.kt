package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService

internal suspend fun loadFirstPageResult(
    isSearch: Boolean,
    keyword: String,
): StockBillListResult = when {
    // The first page is always 10 rows, for search and for the plain list.
    isSearch -> bookStockBillService.searchStockList(keyword = keyword, page = 1, limit = 10)
    else -> bookStockBillService.getStockList(page = 1, limit = 10)
}
