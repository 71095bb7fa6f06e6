/*
 * Adapts the stock panel's clear-selected handler into a no-argument callback. The constructor
 * captures a coroutine scope, a paged bill source and the panel's state holders. Each invoke
 * passes all of them to cashbookStatisticsStockPanelOnClearSelectedClick. Because the holders are
 * stored rather than their values, the callee reads and writes the live state at click time.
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

/** 清空已选标签：交给面板的 onClearSelectedClick 处理。 */
internal class ClearSelectedClickAction(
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
     * Arguments are matched by position. loadingState, loadingMoreState and refreshingState share
     * one type, so swapping them would still compile but would mix up the loading flags.
     */
    override fun invoke() {
        cashbookStatisticsStockPanelOnClearSelectedClick(
            scope, paramState, smoothList, loadingState,
            loadingMoreState, refreshingState, pageNumState, conditionState,
            summaryDataState, billListState, lastPageState
        )
    }
}
