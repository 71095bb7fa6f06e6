/*
 * Records the active tab and the stock and sold bill selections for one target, in the form
 * BindBillsPageStateStore saves.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

import cn.valrorio.common.models.Bill

data class BindBillsPageSnapshot(
    val targetId: Long = 0,
    val activeTabIndex: Int = 0,
    val selectedStock: List<Bill> = emptyList(),
    val selectedSold: List<Bill> = emptyList()
)
