/*
 * Pairs a Bill with its raw key-value map, defaulting to Bill() and empty.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

import cn.valrorio.common.models.Bill

data class SelectableBill(
    val bill: Bill = Bill(),
    val raw: Map<String, Any?> = emptyMap()
)
