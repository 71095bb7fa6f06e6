/*
 * Turns the sort click into a `() -> Unit` object, so a plain click slot can trigger
 * `onSortClick`. It holds the same filter, list, paging, statistics, navigation-record,
 * scroll-state and navigate-callback holders as the pick action. Its constructor lists `param` and
 * `searchText` before `scope`. Positional construction therefore differs from the other actions,
 * and named arguments at the call site are needed to avoid mismatches. `invoke` passes every
 * holder by reference, so the sort handler reads and mutates the live screen state.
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

/** 排序点击回调桥接。 */
internal class SortClickAction(
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
    private val scope: CoroutineScope,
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
     * Is not suspending, so any loading the sort triggers has to be started by `onSortClick` using
     * the `scope` it receives.
     */
    override fun invoke() {
        // Forwards all eighteen captured fields by name, in constructor order. The result is
        // discarded because the object's type returns `Unit`.
        onSortClick(
            param = param,
            searchText = searchText,
            scope = scope,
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
