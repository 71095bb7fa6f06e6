package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * 面板状态缓存
 * 缓存的是当前时间的所有状态：筛选条件、数据列表、分页信息等
 */
data class ComplexPanelStateCache(
    val billList: List<Bill> = emptyList(),
    val summaryData: StatComplexSummaryData = StatComplexSummaryData(),
    val condition: ComplexCondition = ComplexCondition(),
    val param: ComplexQueryParams? = null,
    val selectedList: List<ComplexSelectedTagItem> = emptyList(),
    val showMore: Boolean = false,
    val lastPage: Boolean = false,
    val memberRole: String = "成员",
    val initialLoaded: Boolean = false,
    val pageNum: Int = 1,
    val smoothList: SmoothPagedListDataSource<Bill>? = null,
)
