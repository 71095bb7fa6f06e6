/*
 * Pairs a Bill with a raw key-value map kept alongside it.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

import cn.valrorio.common.models.Bill

data class SelectableBill(
    val bill: Bill = Bill(),
    val raw: Map<String, Any?> = emptyMap()
)
