/*
 * Named money entry; name defaults blank and money defaults to ProfitDetailsMoneyInfo().
 */
package cn.valrorio.book.pages.book.car.profit_details

data class StatisticsItem(
    val name: String = "",
    val money: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
)
