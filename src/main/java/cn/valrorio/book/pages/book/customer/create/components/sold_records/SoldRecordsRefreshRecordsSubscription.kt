/*
 * Handles the refresh-records event by reading a soldId from the payload and then either
 * refreshing that one record or reloading both the records list and the summary.
 */
package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun soldRecordsRefreshRecordsSubscription(payload: Any?, logger: Logger, soldRecords: MutableState<List<Map<String, Any?>>>, customerId: Long, soldSummary: MutableState<SoldSummary>) = run {
    // If asMap yields null, an empty map stands in, so the soldId lookup below still runs.
    val data = payload.asMap() ?: emptyMap()
    val soldId = data["soldId"].asLong()
    // Only a soldId above zero reaches refreshSoldRecord; zero or a negative value falls through
    // to the full reload.
    if (soldId > 0L) {
        refreshSoldRecord(logger, soldRecords, customerId, soldSummary, soldId)
    } else {
        loadSoldRecords(customerId, logger, soldRecords)
        loadSoldSummary(customerId, logger, soldSummary)
    }
}
