/*
 * Describes one cost sub-entry: its money and remainder, payment status, payer, pay date and
 * approval state, all with defaults.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class ProfitDetailsCostSubItem(val money: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(), val remainder: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(), val payStatus: String = "", val payer: ProfitDetailsPersonInfo = ProfitDetailsPersonInfo(), val payDate: String = "", val approval: ProfitDetailsApprovalInfo = ProfitDetailsApprovalInfo())
