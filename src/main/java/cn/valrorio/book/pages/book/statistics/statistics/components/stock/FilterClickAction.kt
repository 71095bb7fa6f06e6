/*
 * Wraps the stock panel's filter handler as a no-argument callback. Besides the scope, paged bill
 * source and state holders shared with the other click actions, it captures the book id, a
 * string-keyed map of callback records and a State holding the navigation function. Invoke passes
 * all fourteen values, in a fixed order, to cashbookStatisticsStockPanelOnFilterClick.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/** 筛选点击：交给面板的 onFilterClick 处理。 */
internal class FilterClickAction(
    private val scope: CoroutineScope,
    private val cacheBookId: Long,
    private val paramState: MutableState<StockStatQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val pageNumState: MutableIntState,
    private val conditionState: MutableState<StockStatCondition>,
    private val summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    private val billListState: MutableState<List<Bill>>,
    private val lastPageState: MutableState<Boolean>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val latestOnNavigateState: State<(String, Map<String, Any>) -> Unit>
) : () -> Unit {
    /**
     * latestOnNavigateState is passed as a State rather than as its value. Whoever reads it gets
     * the navigation lambda current at that moment, even if a newer one was supplied after this
     * object was built.
     */
    override fun invoke() {
        cashbookStatisticsStockPanelOnFilterClick(
            scope, cacheBookId, paramState, smoothList,
            loadingState, loadingMoreState, refreshingState, pageNumState, conditionState,
            summaryDataState, billListState, lastPageState, callbackRecords,
            latestOnNavigateState
        )
    }
}
