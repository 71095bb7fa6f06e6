/*
 * Adapts the date-range picker's confirm callback into a function object. It holds the panel's
 * shared Compose state and the coroutine scope: query parameters, selected tags, paging counters,
 * loading flags, the summary and the bill list. On each confirmation it forwards all of these,
 * plus the picked result, to cashbookStatisticsComplexPanelOnDatePickerBothConfirm. The state
 * holders are captured by reference, so the forwarded function writes to the same state the panel
 * reads.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/** 日期选择确认 */
class OnDatePickerBothConfirmAction(
    private val scope: CoroutineScope,
    private val showDatePickerBoth: MutableState<Boolean>,
    private val param: MutableState<ComplexQueryParams?>,
    private val selectedList: MutableState<List<ComplexSelectedTagItem>>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ComplexCondition?>,
    private val summaryData: MutableState<StatComplexSummaryData?>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
) : (DatePickerBothResult) -> Unit {
    /**
     * Arguments are positional and must follow the target function's parameter order, with the
     * picker result passed last.
     */
    override fun invoke(r: DatePickerBothResult) =
        cashbookStatisticsComplexPanelOnDatePickerBothConfirm(
            scope, showDatePickerBoth, param, selectedList, smoothList, loading, loadingMore,
            refreshing, pageNum, condition, summaryData, billList, lastPage, r,
        )
}
