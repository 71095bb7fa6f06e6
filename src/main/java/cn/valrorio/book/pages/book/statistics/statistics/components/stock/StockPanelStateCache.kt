/*
 * Immutable snapshot of a panel's state: the loaded bills, summary data, filter condition,
 * optional query parameters, paging flags and an optional paged list source. Every field has a
 * default, so an empty instance can be built without arguments.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * As a data class, copy() can change single fields and keep the rest. The defaults are pageNum 1,
 * initialLoaded and lastPage false, memberRole "成员", and null param and smoothList.
 */
internal data class StockPanelStateCache(
    val billList: List<Bill> = emptyList(),
    val summaryData: StockComponentsStatStatisticsSummaryData = StockComponentsStatStatisticsSummaryData(),
    val condition: StockStatCondition = StockStatCondition(),
    val param: StockStatQueryParams? = null,
    val showMore: Boolean = false,
    val lastPage: Boolean = false,
    val memberRole: String = "成员",
    val initialLoaded: Boolean = false,
    val pageNum: Int = 1,
    val smoothList: SmoothPagedListDataSource<Bill>? = null
)
