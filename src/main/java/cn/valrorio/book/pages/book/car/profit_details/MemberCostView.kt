/*
 * Pairs a money summary with its list of cost groups, empty by default.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class MemberCostView(
    val money: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    val items: List<BillCostGroup> = emptyList()
)
