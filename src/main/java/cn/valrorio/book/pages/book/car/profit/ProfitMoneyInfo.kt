/*
 * Pairs a label with a numeric value; both default to zero, the label as the text "0".
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitMoneyInfo(
    val name: String = "0",
    val value: Double = 0.0,      // 数值
)
