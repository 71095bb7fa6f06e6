package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import cn.valrorio.common.models.DailyItemData

/**
 * 列表请求结果
 */
internal data class DailyStatisticsListResult(
    val list: List<DailyItemData> = emptyList(),
    val data: Map<String, Any?> = emptyMap(),
    val condition: DailyStatisticsCondition = DailyStatisticsCondition(),
    val total: Int = 0,
    val totalPage: Int = 0,
    val pageSize: Int = 20,
    val lastPage: Boolean = false,
)
