package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * 投资模式支出、收回统计细项
 */
data class InvestmentStatLineItem(
    val name: String = "", // name--项目名  value--类型
    val value: String = "",
    val paid: String = "", // 收回
    val refund: String = "", // 退款
    val unpaid: String = "", // 未收回
    val charge: Boolean = false, // 是否有手续费
)
