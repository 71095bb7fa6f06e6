/*
 * Turns the car-pickup-person pick callback into a `() -> Unit` object that forwards every
 * captured holder, by name, to `onGetcarPersonPick`. It carries the same list, paging and
 * statistics state as the clear-selected action, plus a shared mutable `callbackRecords` map, the
 * `LazyListState` and a `leavingForChild` flag. It also holds a `State` wrapping a nullable
 * navigate callback. Because the map and the holders are passed by reference, whatever the handler
 * changes is seen by everything else that holds them.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData
import kotlinx.coroutines.CoroutineScope

/** 提车人选择回调桥接。 */
internal class GetcarPersonPickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode?>,
    private val refreshing: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ExitsStockCondition>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData>,
    private val callbackRecords: MutableMap<String, Pair<String, String>>,
    private val listState: LazyListState,
    private val leavingForChild: MutableState<Boolean>,
    private val latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)?>
) : () -> Unit {
    /**
     * Reads nothing itself, and `latestOnNavigate` is passed as the holder, not its value. So the
     * handler resolves whichever navigate callback is current when the pick happens, and that
     * callback may be null.
     */
    override fun invoke() {
        // The argument order matches the constructor. Only the names tie each holder to its
        // parameter, so reordering the lines here is harmless.
        onGetcarPersonPick(
            scope = scope,
            param = param,
            searchText = searchText,
            smoothList = smoothList,
            loading = loading,
            loadingMore = loadingMore,
            pendingLoadMode = pendingLoadMode,
            refreshing = refreshing,
            statLoading = statLoading,
            pageNum = pageNum,
            condition = condition,
            billList = billList,
            lastPage = lastPage,
            statistics = statistics,
            callbackRecords = callbackRecords,
            listState = listState,
            leavingForChild = leavingForChild,
            latestOnNavigate = latestOnNavigate
        )
    }
}
