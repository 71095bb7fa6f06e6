/*
 * Fetches the daily item records whose dates fall between the start and end dates of the current
 * query parameters, as untyped maps; the scope argument is not used.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams

import kotlinx.coroutines.CoroutineScope

private class CashbookDailyItemListLoader(
    private val queryParams: MutableState<DailyFilterParams>,
) : suspend (CoroutineScope) -> List<Map<String, Any>> {
    override suspend fun invoke(scope: CoroutineScope): List<Map<String, Any>> {
        // The dates are read each time invoke runs, so changes made to queryParams after
        // construction still apply.
        return bookDailyBillService.getDailyItems(
            startTime = queryParams.value.startDate,
            endTime = queryParams.value.endDate,
        )
    }
}
