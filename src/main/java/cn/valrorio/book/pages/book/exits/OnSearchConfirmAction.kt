/*
 * Wraps onSearchConfirm as a () -> Unit that forwards its fourteen fields unchanged on each invoke
 * and keeps no state of its own. searchText is passed before param, the reverse of the brand and
 * filter actions. None of the navigation values are held, so only the search, list, loading and
 * statistics states reach onSearchConfirm.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

import kotlinx.coroutines.CoroutineScope

private class OnSearchConfirmAction(
    private val scope: CoroutineScope,
    private val searchText: MutableState<String>,
    private val param: MutableState<StockFilterParams>,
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
) : () -> Unit {
    override fun invoke() {
        // Four of the Boolean states, plus lastPage, share one type, so the compiler cannot catch
        // a misordered argument here.
        onSearchConfirm(
            scope,
            searchText,
            param,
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
        )
    }
}
