package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * 投资模式筛选条件已选标签项
 */
data class InvestmentFilterSelectedTagItem(
    val type: String = "",
    val texts: List<String> = emptyList(),
)
