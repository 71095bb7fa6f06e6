package cn.valrorio.book.pages.book.car.profit_details

/**
 * 收益详情页金额信息
 */
data class ProfitDetailsMoneyInfo(
    val name: String = "0",
    val value: Double = 0.0
)
