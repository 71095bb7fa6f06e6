/*
 * Holds an immutable snapshot of a history panel's state: loaded bills, summary figures, query
 * condition and parameters, paging flags, page number and role string. Changes are made by copying
 * it with new values.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * The defaults describe a panel before any load: no bills, page 1, no query parameters or paged
 * source, and every flag false.
 */
internal data class HistoryPanelStateCache(
    val billList: List<Bill> = emptyList(),
    val summaryData: ComponentsStatStatisticsSummaryData = ComponentsStatStatisticsSummaryData(),
    val condition: HistoryCondition = HistoryCondition(),
    val param: HistoryQueryParams? = null,
    val showMore: Boolean = false,
    val lastPage: Boolean = false,
    val memberRole: String = "成员",
    val initialLoaded: Boolean = false,
    val pageNum: Int = 1,
    val smoothList: SmoothPagedListDataSource<Bill>? = null,
)
