/*
 * Holds one member's profit-detail row, combining cost and sale views with a profit amount; every
 * field has a default, so MemberRow() gives an empty row.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class MemberRow(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val cost: MemberCostView = MemberCostView(),
    val sale: MemberSaleView = MemberSaleView(),
    val profit: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(),
    val selected: String = "",
    val role: String = "",
    val remarks: String = ""
)
