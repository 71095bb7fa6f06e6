package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.book.services.StockDelFilters
import cn.valrorio.book.services.bookStockBillService

/**
 * Suspending wrapper that returns the StockDelFilters from bookStockBillService.getDelFilters.
 */
internal suspend fun loadFilters(): StockDelFilters = bookStockBillService.getDelFilters()
