package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

/**
 * 面板状态缓存
 */
internal data class DailyPanelStateCache(
    val billList: List<DailyItemData> = emptyList(),
    val summaryData: DailySummaryData = DailySummaryData(),
    val condition: DailyStatisticsCondition = DailyStatisticsCondition(),
    val param: DailyStatisticsParams? = null,
    val showMore: Boolean = false,
    val lastPage: Boolean = false,
    val initialLoaded: Boolean = false,
    val pageNum: Int = 1,
    val smoothList: SmoothPagedListDataSource<DailyItemData>? = null,
)
