/*
 * Outcome of a daily action: a success flag, a message, and an optional bill that defaults to
 * null.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail

data class DailyActionResult(
    val success: Boolean = false,
    val msg: String = "",
    val bill: CostRefundDailyBillDetail? = null,
)
