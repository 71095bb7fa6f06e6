/*
 * Turns the stock panel's date-type handler into a no-argument callback. It keeps the same scope,
 * paged bill source and state holders as the other click actions. Every invoke forwards them
 * unchanged to cashbookStatisticsStockPanelOnDateTypeClick, so the handler works on the current
 * state values rather than on copies taken at construction.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/** 日期类型点击：交给面板的 onDateTypeClick 处理。 */
internal class DateTypeClickAction(
    private val scope: CoroutineScope,
    private val paramState: MutableState<StockStatQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val pageNumState: MutableIntState,
    private val conditionState: MutableState<StockStatCondition>,
    private val summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    private val billListState: MutableState<List<Bill>>,
    private val lastPageState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Nothing is launched here; the scope is only handed on for the callee to use.
     */
    override fun invoke() {
        // The order must follow the callee's parameter list exactly, because the three Boolean
        // holders cannot be told apart by type.
        cashbookStatisticsStockPanelOnDateTypeClick(
            scope, paramState, smoothList, loadingState,
            loadingMoreState, refreshingState, pageNumState, conditionState,
            summaryDataState, billListState, lastPageState
        )
    }
}
