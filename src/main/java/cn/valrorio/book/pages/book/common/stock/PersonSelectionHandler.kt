/*
 * Turns a person choice into a call of applyPersonSelection, so a selection can be handled through
 * a single callback object. PersonSelectionHandler stores the stock-list state holders, coroutine
 * scope, list state, logger and callback holders when it is built. Every invoke forwards that same
 * set, along with the chosen person. The callbacks are kept as State of a nullable function type,
 * so the callee can read whichever callback the holder contains when it runs.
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

/**
 * Being a Function1<Any?, Unit>, an instance fits any parameter of type (Any?) -> Unit. Its fields
 * are all vals, so it always forwards the same holders, while their contents may change between
 * calls.
 */
private class PersonSelectionHandler(
    private val stockParams: MutableState<StockFilterParams>,
    private val sceneKeyParam: String,
    private val searchText: MutableState<String>,
    private val currentBookId: MutableState<Long>,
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
    private val billList: MutableState<List<Bill>>,
    private val noMore: MutableState<Boolean>,
    private val initialTargetApplied: MutableState<Boolean>,
    private val selected: MutableState<Boolean>,
    private val wholesale: MutableState<Boolean>,
    private val targetId: MutableState<Long?>,
    private val selectedBillIds: MutableState<List<Long>>,
    private val latestOnShareBillsChange: State<((StockStockShareBillsPayload) -> Unit)?>,
    private val latestOnBillsChange: State<((StockBillsChangePayload) -> Unit)?>,
) : Function1<Any?, Unit> {
    /**
     * it is the raw argument of the callback, passed on as person without a check; a null value is
     * forwarded as well.
     */
    override fun invoke(it: Any?) {
        // Arguments are named, so their order is free with respect to applyPersonSelection's
        // parameter list.
        applyPersonSelection(
            stockParams = stockParams,
            sceneKeyParam = sceneKeyParam,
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
            person = it,
        )
    }
}
