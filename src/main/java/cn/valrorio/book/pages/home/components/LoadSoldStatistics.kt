/*
 * Fetches sold statistics from the sold-bill service and returns them unchanged, with no caching
 * or error handling.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.SoldData

private suspend fun loadSoldStatistics(): SoldData {
    return bookSoldBillService.getSoldStatistics()
}

suspend fun loadSoldStatistics(): SoldData {
    return bookSoldBillService.getSoldStatistics()
}
