/*
 * Returns the map from the service's getDelFilters unchanged, with String keys and untyped values.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.book.services.bookStatisticsStockService

suspend fun onFilterClickSource(): Map<String, Any> = bookStatisticsStockService.getDelFilters()
