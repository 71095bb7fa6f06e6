/*
 * Builds the confirm callback for a single-date picker: the returned lambda keeps the panel's
 * shared state holders and, each time a date is confirmed, passes them with the picked result to
 * onDatePickerSingleConfirm.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

/**
 * Calling this runs nothing. The lambda holds the same state objects, so each confirm works on the
 * values they hold at that moment. Arguments go in onDatePickerSingleConfirm's parameter order,
 * with the result last.
 */
internal fun datePickerSingleConfirmHandler(
    scope: CoroutineScope,
    showDatePickerSingle: MutableState<Boolean>,
    param: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
): (DatePickerSingleResult) -> Unit = { result ->
    onDatePickerSingleConfirm(
        scope,
        showDatePickerSingle,
        param,
        smoothList,
        loading,
        loadingMore,
        refreshing,
        pageNum,
        condition,
        summaryData,
        billList,
        lastPage,
        result,
    )
}
