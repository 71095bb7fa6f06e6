/*
 * Suspending handler for the bind-bills subscription; it passes the customer id, book id, logger
 * and both state holders to loadBindBills unchanged.
 */
package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun soldRecordsBindSubscription(customerId: Long, resolvedBookId: Long, logger: Logger, bindBills: MutableState<List<Map<String, Any?>>>, loadingBindBills: MutableState<Boolean>) = run {
    loadBindBills(customerId, resolvedBookId, logger, bindBills, loadingBindBills)
}
