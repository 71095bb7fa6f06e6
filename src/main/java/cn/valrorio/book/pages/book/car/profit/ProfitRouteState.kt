/*
 * Immutable profit route state holding a bill, car system, flags, staff price and an optional
 * target that defaults to null.
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitRouteState(
    val bookId: Long = 0L,
    val bill: ProfitBillLite = ProfitBillLite(),
    val carSystem: String = "",
    val realIncome: Boolean = false,
    val closed: Boolean = false,
    val target: ProfitTargetInfo? = null,
    val staffPrice: Double = 0.0
)
