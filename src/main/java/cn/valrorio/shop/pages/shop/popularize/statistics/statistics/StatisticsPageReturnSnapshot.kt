package cn.valrorio.shop.pages.shop.popularize.statistics.statistics

/**
 * 统计页返回快照：列表索引与偏移。
 */
data class StatisticsPageReturnSnapshot(
    val listIndex: Int,
    val listOffset: Int,
)
