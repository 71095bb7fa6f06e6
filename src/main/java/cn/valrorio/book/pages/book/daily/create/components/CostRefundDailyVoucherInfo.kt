/*
 * Holds a cost-refund daily bill's voucher fields as one immutable value.
 */
package cn.valrorio.book.pages.book.daily.create.components

/**
 * Every field has a default, so a bare instance has empty strings, zero ids, an empty file list
 * and false flags.
 */
data class CostRefundDailyVoucherInfo(
    val send: Boolean = false,
    val jie: String = "",
    val jieName: String = "",
    val dai: String = "",
    val daiName: String = "",
    val setting: String = "",
    val name: String = "",
    val money: String = "",
    val files: List<Any?> = emptyList(),
    val date: String = "",
    val bsId: Long = 0L,
    val vid: Long = 0L,
    val first: Boolean = false,
    val bookset: String = ""
)
