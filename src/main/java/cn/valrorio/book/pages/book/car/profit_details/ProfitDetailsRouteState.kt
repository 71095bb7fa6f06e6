/*
 * Immutable snapshot of the profit details screen's bill, statistics, book, closed flag and
 * optional target, which is null by default.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class ProfitDetailsRouteState(
    val bill: ProfitDetailsBillInfo = ProfitDetailsBillInfo(),
    val statistics: StatisticsInfo = StatisticsInfo(),
    val book: ProfitDetailsBookInfo = ProfitDetailsBookInfo(),
    val closed: Boolean = false,
    val target: ProfitDetailsTargetInfo? = null
)
