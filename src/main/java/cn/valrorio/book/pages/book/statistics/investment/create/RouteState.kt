/*
 * Gives the investment page's starting values: create mode, the first tab, an empty book and
 * account, and default cost and sale bills built from 投入 and 转出.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

data class RouteState(
    val title: String = "记一笔投资款",
    val isCreate: Boolean = true,
    val activeTab: Int = 0,
    val book: InvestmentBook = InvestmentBook(),
    val account: InvestmentAccount = InvestmentAccount(),
    val costBill: InvestmentBill = defaultBill("投入"),
    val saleBill: InvestmentBill = defaultBill("转出")
)
