/*
 * Pairs a Bill with its raw key-value map, each with a default.
 */
package cn.valrorio.book.pages.book.customer.bills

import cn.valrorio.common.models.Bill

data class SelectableBill(
    val bill: Bill = Bill(),
    val raw: Map<String, Any> = emptyMap(),
)
