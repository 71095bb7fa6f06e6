/*
 * Captures the create page's tabs, customer fields, buy panel scroll and expansion, and an
 * optional sell bill.
 */
package cn.valrorio.book.pages.book.customer.create

import cn.valrorio.common.models.BillDetail

internal data class CreatePageSnapshot(
    val activeTabId: String,
    val currentTab: Int,
    val customer: Map<String, Any?>,
    val buyScrollValue: Int = 0,
    val buyExpanded: Boolean = false,
    val sellBill: BillDetail? = null
)
