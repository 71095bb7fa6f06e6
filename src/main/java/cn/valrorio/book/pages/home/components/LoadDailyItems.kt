/*
 * Suspending loader that fetches daily item rows from the daily bill service for a date range.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams

internal suspend fun loadDailyItems(params: DailyFilterParams): List<Map<String, Any?>> {
    val service = bookDailyBillService
    // Only startDate and endDate from params reach the service call.
    return service.getDailyItems(
        params.startDate,
        params.endDate
    )
}
