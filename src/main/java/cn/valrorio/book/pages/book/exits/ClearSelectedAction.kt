/*
 * Wraps the clear-selected click handler as a no-argument function object, so it can be handed to
 * UI code that expects a plain `() -> Unit`. The constructor captures the list, paging, loading
 * and statistics state holders, and `invoke` passes those same references on to
 * `onClearSelectedClick`. Because the fields are `MutableState` holders rather than plain values,
 * the handler works on the screen's live state at click time, not on a snapshot taken when the
 * object was built.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData
import kotlinx.coroutines.CoroutineScope

/** 清除已选项点击回调桥接。 */
internal class ClearSelectedAction(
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
    private val statistics: MutableState<StockStatisticsData>
) : () -> Unit {
    /**
     * Takes no arguments and returns nothing, so a click can call it directly and it starts no
     * suspending work itself.
     */
    override fun invoke() {
        // Named arguments stop the five `MutableState<Boolean>` holders from being swapped by
        // position, because a swap would still compile.
        onClearSelectedClick(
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
            statistics = statistics
        )
    }
}
