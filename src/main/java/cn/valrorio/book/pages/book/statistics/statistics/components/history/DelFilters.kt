/*
 * Suspends on the book history bill service and returns its getDelFilters map unchanged.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.book.services.getBookHistoryBillService

internal suspend fun getDelFilters(): Map<String, Any?> = getBookHistoryBillService().getDelFilters()
