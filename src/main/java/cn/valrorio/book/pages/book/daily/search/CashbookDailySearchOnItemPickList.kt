/*
 * Fetches daily items for the date range held in a Compose filter state.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams

private suspend fun queryDailyItems(queryParams: MutableState<DailyFilterParams>): List<Map<String, Any>> {
  // Each row comes back as an untyped map with string keys.
  return bookDailyBillService.getDailyItems(
    queryParams.value.startDate,
    queryParams.value.endDate
  )
}
