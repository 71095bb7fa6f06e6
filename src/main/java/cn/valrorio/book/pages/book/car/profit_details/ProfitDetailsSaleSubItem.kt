package cn.valrorio.book.pages.book.car.profit_details

/**
 * 收益详情页回款详情
 */
data class ProfitDetailsSaleSubItem(
    val money: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    val remainder: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    val saleStatus: String = "",
    val payee: ProfitDetailsPersonInfo = ProfitDetailsPersonInfo(),
    val receiptDate: String = "",
    val approval: ProfitDetailsApprovalInfo = ProfitDetailsApprovalInfo(),
    val serviceCharge: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo()
)
