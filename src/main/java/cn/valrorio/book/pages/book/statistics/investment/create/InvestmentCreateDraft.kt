package cn.valrorio.book.pages.book.statistics.investment.create

/** 投资创建页草稿，保存当前账单及其基线账单。 */
data class InvestmentCreateDraft(
    val title: String,
    val isCreate: Boolean,
    val activeTab: Int,
    val book: InvestmentBook,
    val account: InvestmentAccount,
    val costBill: InvestmentBill,
    val saleBill: InvestmentBill,
    val baselineCostBill: InvestmentBill,
    val baselineSaleBill: InvestmentBill
)
