/*
 * Posts a user's selected bill ids to the share bill endpoint, returning httpManager's result map.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal suspend fun postSelectedBills(
    userId: Long,
    ids: List<Long>,
    currentTabIndex: MutableIntState,
    storeId: MutableState<Long>
): Map<String, Any> {
    // Status and store id are derived from the current tab and store state when called.
    val body = mapOf(
        "userId" to userId,
        "list" to ids,
        "saleStatus" to cashbookShareBillsPageCurrentSaleStatus(currentTabIndex),
        "storeId" to cashbookShareBillsPageStoreId(storeId)
    )
    return httpManager.post("stores/share/book/bill?", body)
}
