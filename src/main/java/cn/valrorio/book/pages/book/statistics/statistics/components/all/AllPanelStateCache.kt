package cn.valrorio.book.pages.book.statistics.statistics.components.all

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/** 全部面板的状态缓存 */
internal data class AllPanelStateCache(
    val billList: List<Bill> = emptyList(),
    val summaryData: StatStatisticsSummaryData = StatStatisticsSummaryData(),
    val condition: AllCondition = AllCondition(),
    val param: AllQueryParams? = null,
    val showMore: Boolean = false,
    val lastPage: Boolean = false,
    val memberRole: String = "成员",
    val initialLoaded: Boolean = false,
    val pageNum: Int = 1,
    val smoothList: SmoothPagedListDataSource<Bill>? = null
)
