/*
 * Wraps the "select all" click as a no-argument function object. It keeps the stock panel's
 * coroutine scope and its query, bill-list, paging, loading, condition and summary states, and on
 * each click hands them to cashbookStatisticsStockPanelOnSelectAllClick.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike DatePickerConfirmAction, it takes no argument and carries no picker visibility or custom
 * date type state. The captured states are the caller's own objects.
 */
internal class SelectAllClickAction(private val scope: CoroutineScope, private val param: MutableState<StockStatQueryParams>, private val billList: MutableState<List<Bill>>, private val smoothList: SmoothPagedListDataSource<Bill>, private val loading: MutableState<Boolean>, private val loadingMore: MutableState<Boolean>, private val refreshing: MutableState<Boolean>, private val pageNum: MutableIntState, private val condition: MutableState<StockStatCondition>, private val summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, private val lastPage: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        cashbookStatisticsStockPanelOnSelectAllClick(this.scope, this.param, this.billList, this.smoothList, this.loading, this.loadingMore, this.refreshing, this.pageNum, this.condition, this.summaryData, this.lastPage)
    }
}
