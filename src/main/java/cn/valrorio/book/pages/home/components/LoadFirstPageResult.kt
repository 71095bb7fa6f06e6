/*
 * Fetches the first page, ten rows, of stock bills, or of stock bills matching a keyword when
 * searching; a private sold-bill variant does the same against the sold-bill service.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.SoldBillListResult
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.book.services.StockBillListResult
import cn.valrorio.book.services.bookStockBillService

private suspend fun loadFirstSoldPageResult(isSearch: Boolean, key: String): SoldBillListResult {
    return if (isSearch) {
        bookSoldBillService.searchSoldList(key, 1, 10)
    } else {
        bookSoldBillService.getSoldList(1, 10)
    }
}

/**
 * isSearch selects searchStockList with the keyword; otherwise the plain list is fetched and the
 * keyword is ignored.
 */
internal suspend fun loadFirstPageResult(
    isSearch: Boolean,
    keyword: String,
): StockBillListResult = when {
    isSearch -> bookStockBillService.searchStockList(keyword = keyword, page = 1, limit = 10)
    else -> bookStockBillService.getStockList(page = 1, limit = 10)
}
