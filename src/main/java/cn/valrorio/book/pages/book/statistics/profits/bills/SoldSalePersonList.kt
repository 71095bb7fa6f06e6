/*
 * Fetches the sale-person filter options for the active book's sold bills.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams

suspend fun soldSalePersonList(
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>
): List<PersonFilterRef> {
    // Read once, so changes to the state made while the request runs are not sent.
    val params = activeParams.value
    return requestSoldPersonList("bill/get/sold/salePersons", activeBookId, params)
}
