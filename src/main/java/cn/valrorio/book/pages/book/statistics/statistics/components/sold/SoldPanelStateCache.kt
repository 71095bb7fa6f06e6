/*
 * Immutable snapshot of the sold panel's bills, summary, condition, query params, paging flags,
 * role label and price target. Its defaults describe a fresh, unloaded panel. Because it is a data
 * class, copy() can change a single field.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * param and smoothList default to null, so readers must handle null before using them. pageNum
 * starts at 1.
 */
internal data class SoldPanelStateCache(
    val billList: List<Bill> = emptyList(),
    val summaryData: SoldComponentsStatStatisticsSummaryData = SoldComponentsStatStatisticsSummaryData(),
    val condition: SoldStatCondition = SoldStatCondition(),
    val param: SoldStatQueryParams? = null,
    val showMore: Boolean = false,
    val lastPage: Boolean = false,
    val memberRole: String = "成员",
    val initialLoaded: Boolean = false,
    val pageNum: Int = 1,
    val priceTarget: SoldPriceTarget = SoldPriceTarget(),
    val smoothList: SmoothPagedListDataSource<Bill>? = null
)
