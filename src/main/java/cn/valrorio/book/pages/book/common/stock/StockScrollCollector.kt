/*
 * Watches scroll snapshots of the stock list and reacts to each one in two ways. It updates the
 * flag behind the go-to-top button and, near the end of the list, asks loadMore for the next page.
 * StockScrollCollector is a FlowCollector<StockScrollSnapshot>, so a flow of snapshots drives it
 * through emit, one snapshot at a time. It keeps the paging, loading, filter and bill-selection
 * state holders from construction and hands them to loadMore on each trigger.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class StockScrollCollector(
    private val showGoTop: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val requestSerial: MutableState<Long>,
    private val stockParams: MutableState<StockFilterParams>,
    private val sceneKeyParam: String,
    private val searchText: MutableState<String>,
    private val currentBookId: MutableState<Long>,
    private val latestOnStockParamChange: State<((StockFilterParams) -> Unit)?>,
    private val logger: Logger,
    private val stockCondition: MutableState<StockCondition?>,
    private val billList: MutableState<List<Bill>>,
    private val selected: MutableState<Boolean>,
    private val wholesale: MutableState<Boolean>,
    private val selectedBillIds: MutableState<List<Long>>,
    private val latestOnShareBillsChange: State<((StockStockShareBillsPayload) -> Unit)?>,
    private val latestOnBillsChange: State<((StockBillsChangePayload) -> Unit)?>,
) : FlowCollector<StockScrollSnapshot> {
    /**
     * Example: firstVisibleIndex 0 with offset 99 hides the button, and offset 100 shows it. With
     * totalCount 20, lastVisibleIndex 18 triggers loading and 17 does not. The totalCount > 0 test
     * keeps an empty list from triggering, since with 0 items any index of -2 or more would pass
     * the end test.
     */
    override suspend fun emit(value: StockScrollSnapshot) {
        // Show the "go to top" button once the list has scrolled away from the top
        showGoTop.value = value.firstVisibleIndex > 0 || value.firstVisibleOffset >= 100
        // Load the next page when the last visible item is close to the end
        if (value.totalCount > 0 && value.lastVisibleIndex >= value.totalCount - 2) {
            // This runs for every qualifying snapshot, so several calls can arrive while the list
            // stays near its end. The collector itself does not filter them; loadMore receives
            // isLoading, isRefreshing, loadingMore and noMore along with the rest.
            loadMore(
                scope = scope,
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                loadingMore = loadingMore,
                noMore = noMore,
                pageNum = pageNum,
                requestSerial = requestSerial,
                stockParams = stockParams,
                sceneKeyParam = sceneKeyParam,
                searchText = searchText,
                currentBookId = currentBookId,
                latestOnStockParamChange = latestOnStockParamChange,
                logger = logger,
                stockCondition = stockCondition,
                billList = billList,
                selected = selected,
                wholesale = wholesale,
                selectedBillIds = selectedBillIds,
                latestOnShareBillsChange = latestOnShareBillsChange,
                latestOnBillsChange = latestOnBillsChange,
            )
        }
    }
}
