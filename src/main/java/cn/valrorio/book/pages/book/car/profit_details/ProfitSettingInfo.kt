/*
 * Profit settings whose defaults are profit hidden, profitType 3, every amount, ratio and join
 * count zero, and an empty profitDetails list.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class ProfitSettingInfo(
    val showProfit: Boolean = false,
    val profitType: Int = 3,
    val getcarPersonProfit: Double = 0.0,
    val salePersonProfit: Double = 0.0,
    val staffProfitPer: Double = 0.0,
    val staffProfitPer2: Double = 0.0,
    val staffProfitJoin: Int = 0,
    val staffProfitJoin2: Int = 0,
    val profitDetails: List<ProfitDetailInfo> = emptyList(),
)
