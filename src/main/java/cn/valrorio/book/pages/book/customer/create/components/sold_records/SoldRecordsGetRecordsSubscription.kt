/*
 * Suspending handler for the get-records subscription: it calls loadSoldRecords and then
 * loadSoldSummary, in that order, with the same customer id and logger.
 */
package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun soldRecordsGetRecordsSubscription(customerId: Long, logger: Logger, soldRecords: MutableState<List<Map<String, Any?>>>, soldSummary: MutableState<SoldSummary>) = run {
    loadSoldRecords(customerId, logger, soldRecords)
    loadSoldSummary(customerId, logger, soldSummary)
}
