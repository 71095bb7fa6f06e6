package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * 投资模式 账户统计
 */
data class InvestmentStatAccount(
    val id: Long = 0,
    val name: String = "",
    val itemName: String = "",
    val balance: Double = 0.0,
    val balanceStr: String = "0", // 格式化后的价格
)
