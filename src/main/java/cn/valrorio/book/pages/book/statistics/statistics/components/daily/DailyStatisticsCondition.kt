package cn.valrorio.book.pages.book.statistics.statistics.components.daily

/**
 * 统计筛选条件
 */
internal data class DailyStatisticsCondition(
    val payPersons: Int = 0,
    val payAccounts: Int = 0,
    val items: Int = 0,
    val links: Int = 0,
    val appr: Int = 0,
)
