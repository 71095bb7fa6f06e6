/*
 * Wraps onBrandPick as a function object with no arguments, so the page can pass it wherever a ()
 * -> Unit is expected. The class keeps no state of its own. Each invoke forwards all eighteen
 * constructor fields unchanged. The MutableState objects are shared with whoever built the action,
 * so any writes onBrandPick makes to them reach that caller.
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

private class OnBrandPickAction(
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
    private val scope: CoroutineScope,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode>,
    private val refreshing: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ExitsStockCondition>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData?>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val listState: LazyListState,
    private val leavingForChild: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>
) : () -> Unit {
    /**
     * loading, loadingMore, refreshing, statLoading and lastPage are all MutableState<Boolean>, so
     * swapping two of them here would still compile. latestOnNavigate is passed as the State
     * itself, not its value, so onBrandPick reads whatever navigate function it holds at call
     * time.
     */
    override fun invoke() {
        onBrandPick(
            param,
            searchText,
            scope,
            smoothList,
            loading,
            loadingMore,
            pendingLoadMode,
            refreshing,
            statLoading,
            pageNum,
            condition,
            billList,
            lastPage,
            statistics,
            callbackRecords,
            listState,
            leavingForChild,
            latestOnNavigate,
        )
    }
}
