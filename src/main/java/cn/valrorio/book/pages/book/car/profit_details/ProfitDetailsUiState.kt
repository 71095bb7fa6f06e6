/*
 * Profit-details screen state: the getters read their values from the nested route state rather
 * than holding their own.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class ProfitDetailsUiState(
    val route: ProfitDetailsRouteState = ProfitDetailsRouteState(),
    val overviewAuthStore: Boolean = true,
    val list: List<MemberRow> = emptyList(),
) {
    val bill: ProfitDetailsBillInfo
        get() = route.bill

    val statistics: StatisticsInfo
        get() = route.statistics

    val book: ProfitDetailsBookInfo
        get() = route.book

    val closed: Boolean
        get() = route.closed

    val target: ProfitDetailsTargetInfo?
        get() = route.target

    /**
     * True only when the route is not closed, has no target, and overviewAuthStore is true; if any
     * one fails, the result is false.
     */
    fun overviewAuth(): Boolean =
        !closed && target == null && overviewAuthStore
}
