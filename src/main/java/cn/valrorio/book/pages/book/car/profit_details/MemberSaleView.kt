/*
 * Pairs a member's sale money with grouped sale bills; both default to empty.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class MemberSaleView(val money: ProfitDetailsMoneyInfo = ProfitDetailsMoneyInfo(), val items: List<BillSaleGroup> = emptyList())
