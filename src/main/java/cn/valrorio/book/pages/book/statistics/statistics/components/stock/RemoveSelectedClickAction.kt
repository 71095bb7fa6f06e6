/*
 * Adapts the stock panel's remove-selected handler into an (Int) -> Unit callback that a tag row
 * can call with its position. The constructor captures the selected tag list, the coroutine scope,
 * the paged bill source and the panel's state holders. Invoke appends the received index and
 * forwards everything to cashbookStatisticsStockPanelOnRemoveSelectedClick.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockSelectedTagItem
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/** 移除指定下标的已选标签：交给面板的 onRemoveSelectedClick 处理。 */
internal class RemoveSelectedClickAction(
    private val selectedList: List<StockSelectedTagItem>,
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
) : (Int) -> Unit {
    /**
     * Unlike the state holders, selectedList is a plain List reference fixed at construction. If
     * the selection changes, an instance built earlier still passes the old list alongside the new
     * index. No range check is done here; the index goes through exactly as received.
     */
    override fun invoke(index: Int) {
        cashbookStatisticsStockPanelOnRemoveSelectedClick(
            selectedList, scope, paramState, smoothList,
            loadingState, loadingMoreState, refreshingState, pageNumState, conditionState,
            summaryDataState, billListState, lastPageState, index
        )
    }
}
