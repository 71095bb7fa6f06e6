/*
 * Returns the service's getDelFilters map as is, with no caching.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import cn.valrorio.book.services.bookAllBillService

suspend fun cashbookStatisticsSource(): Map<String, Any> = bookAllBillService.getDelFilters()
