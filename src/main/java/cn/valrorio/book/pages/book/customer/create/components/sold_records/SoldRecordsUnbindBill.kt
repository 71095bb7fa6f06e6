/*
 * Suspending wrapper that passes its arguments to unbindBill, moving index from the first
 * parameter to the last argument of the call.
 */
package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun soldRecordsUnbindBill(index: Int, customerId: Long, logger: Logger, bindBills: MutableState<List<Map<String, Any?>>>, resolvedBookId: Long) = run {
    unbindBill(customerId, logger, bindBills, resolvedBookId, index)
}
