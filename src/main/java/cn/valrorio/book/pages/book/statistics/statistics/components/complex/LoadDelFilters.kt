/*
 * Suspends on the complex bill service and returns its del filters map as is.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.services.bookComplexBillService

internal suspend fun loadDelFilters(): Map<String, Any?> {
    return bookComplexBillService.getDelFilters()
}
