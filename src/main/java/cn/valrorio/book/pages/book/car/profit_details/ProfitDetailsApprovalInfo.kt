/*
 * Approval state for profit details: status defaults to a fixed not-applied label, and recheck
 * defaults to off.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class ProfitDetailsApprovalInfo(val status: String = "未申请", val recheck: Boolean = false)
