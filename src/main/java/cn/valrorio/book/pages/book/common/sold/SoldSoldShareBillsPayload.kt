/*
 * Carries bills to share under a type label; by default it uses the fixed label and an empty list.
 */
package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.common.models.Bill

data class SoldSoldShareBillsPayload(
    val type: String = "已售",
    val list: List<Bill> = emptyList()
)
