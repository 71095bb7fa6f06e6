package cn.valrorio.book.pages.book.statistics.statistics.components.history.components

/**
 * 金额项
 */
data class StatisticsAmountItem(
    val userId: Long = 0L,                      // 用户ID
    val name: String = "",                      // 名称
    val value: String = ""                      // 值
)
