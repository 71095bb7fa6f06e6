package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.SoldBillListResult
import cn.valrorio.book.services.bookSoldBillService

/**
 * Both paths fetch page 1 with 10 items.
 */
private suspend fun loadFirstPageResult(isSearch: Boolean, key: String): SoldBillListResult {
    return if (isSearch) {
        bookSoldBillService.searchSoldList(key, 1, 10)
    } else {
        bookSoldBillService.getSoldList(1, 10)
    }
}
