/*
 * Adapts onFilterClick to a () -> Unit that keeps its eighteen inputs as fields and forwards them
 * on every invoke. It holds no state of its own. The MutableState and MutableIntState objects are
 * shared references, so onFilterClick's writes reach the caller that built the action. Its fields
 * match OnBrandPickAction's, but the order differs: scope comes first here.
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

private class OnFilterClickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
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
    override fun invoke() {
        // The argument order must match onFilterClick's parameter list. The five
        // MutableState<Boolean> values can be swapped without any compile error. Passing the
        // latestOnNavigate State lets the callee read the navigate function current at call time.
        onFilterClick(
            scope,
            param,
            searchText,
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
