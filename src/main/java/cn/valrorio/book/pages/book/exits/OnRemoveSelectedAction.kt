/*
 * Adapts onRemoveSelectedClick to an (Int) -> Unit for removing a selected tag by its position.
 * The constructor holds fifteen values and invoke adds the index as the last argument. Unlike the
 * brand and filter actions, it holds no callbackRecords, listState, leavingForChild or navigation
 * callback.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

import kotlinx.coroutines.CoroutineScope

private class OnRemoveSelectedAction(
    private val selectedList: List<ExitsSelectedTagItem>,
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
    private val statistics: MutableState<StockStatisticsData?>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // index is passed through unchecked, so onRemoveSelectedClick must decide what happens
        // when it is out of range for selectedList.
        onRemoveSelectedClick(
            selectedList,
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
            index,
        )
    }
}
