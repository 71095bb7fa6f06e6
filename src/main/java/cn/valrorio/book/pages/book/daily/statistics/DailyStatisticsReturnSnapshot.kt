package cn.valrorio.book.pages.book.daily.statistics

import cn.valrorio.book.services.DailyStatisticsBillsGroup
import cn.valrorio.book.services.DailyStatisticsBillsTopData
import cn.valrorio.common.models.DailyFilterParams

/**
 * 作用：保存日常统计页返回前的查询和列表状态。
 */
private data class DailyStatisticsReturnSnapshot(
    val currentBookId: Long,
    val queryParams: DailyFilterParams,
    val selectedList: List<StatisticsDailySelectedTag>,
    val searchText: String,
    val topData: DailyStatisticsBillsTopData,
    val costData: DailyStatisticsBillsGroup,
    val saleData: DailyStatisticsBillsGroup,
    val listIndex: Int,
    val listOffset: Int
)
