/*
 * Fetches the daily item rows for the date range currently held in the filter state.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams

private suspend fun loadDailyItems(queryParams: MutableState<DailyFilterParams>): List<Map<String, Any?>> {
    // Both ends of the range are read through currentQueryParams on the same state holder.
    return bookDailyBillService.getDailyItems(currentQueryParams(queryParams).startDate, currentQueryParams(queryParams).endDate)
}
