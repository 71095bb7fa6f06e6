/*
 * Turns the date-picker confirmation into a function object. It holds the stock panel's coroutine
 * scope and its states for picker visibility, custom date type, query parameters, paging, loading
 * flags, summary and bill list. On each confirmation it forwards them all, with the picker result,
 * to cashbookStatisticsStockPanelOnDatePickerBothConfirm.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/**
 * Because it implements (DatePickerBothResult) -> Unit, it can be passed where a plain lambda is
 * expected. The states are references shared with the caller, so the handler's writes show up in
 * the panel.
 */
internal class DatePickerConfirmAction(private val scope: CoroutineScope, private val showDatePickerBoth: MutableState<Boolean>, private val customPickerDateType: MutableState<String>, private val param: MutableState<StockStatQueryParams>, private val smoothList: SmoothPagedListDataSource<Bill>, private val loading: MutableState<Boolean>, private val loadingMore: MutableState<Boolean>, private val refreshing: MutableState<Boolean>, private val pageNum: MutableIntState, private val condition: MutableState<StockStatCondition>, private val summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, private val billList: MutableState<List<Bill>>, private val lastPage: MutableState<Boolean>) : (DatePickerBothResult) -> Unit {
    override fun invoke(p0: DatePickerBothResult) {
        // Argument order must match the handler's parameter list, with the picker result last.
        cashbookStatisticsStockPanelOnDatePickerBothConfirm(this.scope, this.showDatePickerBoth, this.customPickerDateType, this.param, this.smoothList, this.loading, this.loadingMore, this.refreshing, this.pageNum, this.condition, this.summaryData, this.billList, this.lastPage, p0)
    }
}
