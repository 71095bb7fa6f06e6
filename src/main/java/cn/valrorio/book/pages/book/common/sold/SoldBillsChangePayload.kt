/*
 * Carries a type label and count, defaulting to "已售" and zero.
 */
package cn.valrorio.book.pages.book.common.sold

data class SoldBillsChangePayload(
    val type: String = "已售",
    val count: Int = 0,
)
