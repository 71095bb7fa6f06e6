/*
 * Immutable profit settings, with percentages kept as strings, integer join values and member
 * details.
 */
package cn.valrorio.book.pages.book.car.profit

/**
 * By default profitType is 3 and the details list is empty.
 */
data class ProfitSettingLite(
    val showProfit: Boolean = false,
    val profitType: Int = 3,
    val getcarPersonProfit: String = "",
    val salePersonProfit: String = "",
    val staffProfitPer: String = "",
    val staffProfitPer2: String = "",
    val staffProfitJoin: Int = 0,
    val staffProfitJoin2: Int = 0,
    val profitDetails: List<ProfitMember> = emptyList()
)
