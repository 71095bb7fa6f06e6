/*
 * Wraps the date-range confirm action of the all-bills statistics panel as a function object that
 * takes a DatePickerBothResult. The constructor captures the coroutine scope and the panel's state
 * holders once. Each call forwards them, along with the picked result, to
 * cashbookStatisticsAllPanelOnDatePickerBothConfirm, so a caller hands over only the result.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

internal class DatePickerBothConfirmHandler(
    private val scope: CoroutineScope,
    private val showDatePickerBoth: MutableState<Boolean>,
    private val param: MutableState<AllQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<AllCondition>,
    private val summaryData: MutableState<StatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
) : (DatePickerBothResult) -> Unit {
    override fun invoke(result: DatePickerBothResult) {
        // The call is positional, so this order must match the callee's parameter list, and
        // several neighbours share the type MutableState<Boolean>, so a swap would still compile.
        cashbookStatisticsAllPanelOnDatePickerBothConfirm(scope, showDatePickerBoth, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, result)
    }
}
