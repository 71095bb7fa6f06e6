/*
 * Wraps date-range confirmation as a callable object that holds the coroutine scope and the daily
 * panel's state holders. Each call passes them, followed by the DatePickerBothResult, to
 * onDatePickerBothConfirm.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

/**
 * Because it implements (DatePickerBothResult) -> Unit, an instance fits wherever a callback of
 * that type is expected.
 */
internal class OnDatePickerBothConfirmAction(
    private val scope: CoroutineScope,
    private val showDatePickerBoth: MutableState<Boolean>,
    private val param: MutableState<DailyStatisticsParams>,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
) : (DatePickerBothResult) -> Unit {
    /**
     * The state holders are passed rather than their values, so onDatePickerBothConfirm works on
     * the live panel state; the argument order must match its parameters.
     */
    override fun invoke(result: DatePickerBothResult) = onDatePickerBothConfirm(
        scope, showDatePickerBoth, param, smoothList, loading, loadingMore,
        refreshing, pageNum, condition, summaryData, billList, lastPage, result,
    )
}
