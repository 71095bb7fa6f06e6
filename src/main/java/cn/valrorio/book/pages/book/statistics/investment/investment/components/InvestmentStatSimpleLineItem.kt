package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * 投资模式合车、投资款、余额变动统计细项（项目名与金额）
 */
data class InvestmentStatSimpleLineItem(
    val name: String = "",
    val value: String = "",
)
