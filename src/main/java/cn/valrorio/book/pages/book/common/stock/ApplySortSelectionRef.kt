/*
 * Wraps the sort-selection handler as a reusable (Any?) -> Unit value. It captures the list page's
 * mutable Compose state holders, coroutine scope, list scroll state and logger once, when it is
 * built. On each call it hands all of them, plus the incoming selection, to applySortSelection.
 * Because only references are stored, every call works on the same shared state that the caller
 * reads, and no value is fixed at construction.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class ApplySortSelectionRef(
    private val stockParams: MutableState<StockFilterParams?>,
    private val sceneKey: String,
    private val searchText: MutableState<String>,
    private val currentBookId: MutableState<Long?>,
    private val latestOnStockParamChange: State<((StockFilterParams) -> Unit)?>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val requestSerial: MutableState<Long>,
    private val pageNum: MutableIntState,
    private val listState: LazyListState,
    private val logger: Logger,
    private val stockCondition: MutableState<StockCondition?>,
    private val billList: MutableState<List<Bill?>>,
    private val noMore: MutableState<Boolean>,
    private val initialTargetApplied: MutableState<Boolean>,
    private val selected: MutableState<Boolean>,
    private val wholesale: MutableState<Boolean>,
    private val targetId: MutableState<Long>,
    private val selectedBillIds: MutableState<List<Long>>,
    private val latestOnShareBillsChange: State<((StockStockShareBillsPayload) -> Unit)?>,
    private val latestOnBillsChange: State<((StockBillsChangePayload) -> Unit)?>,
) : (Any?) -> Unit {

    /**
     * The selection is untyped and is forwarded unchanged as updatedParams, so any check on its
     * type is left to applySortSelection.
     */
    override fun invoke(selection: Any?) {
        // The State wrappers for the latest callbacks are passed rather than their current .value.
        // This means no callback is fixed when this object is built. A callback swapped into those
        // states later is therefore visible to applySortSelection on the next call.
        applySortSelection(
            stockParams = stockParams,
            sceneKey = sceneKey,
            searchText = searchText,
            currentBookId = currentBookId,
            latestOnStockParamChange = latestOnStockParamChange,
            scope = scope,
            isLoading = isLoading,
            loadingMore = loadingMore,
            isRefreshing = isRefreshing,
            requestSerial = requestSerial,
            pageNum = pageNum,
            listState = listState,
            logger = logger,
            stockCondition = stockCondition,
            billList = billList,
            noMore = noMore,
            initialTargetApplied = initialTargetApplied,
            selected = selected,
            wholesale = wholesale,
            targetId = targetId,
            selectedBillIds = selectedBillIds,
            latestOnShareBillsChange = latestOnShareBillsChange,
            latestOnBillsChange = latestOnBillsChange,
            updatedParams = selection,
        )
    }

}
