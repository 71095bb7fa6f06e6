/*
 * Restarts the complex bill list at its first page by passing all panel state holders to
 * loadFirstPage in LoadMode.DIALOG, exactly as reloadFirstPageFromDateRange does.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * Takes the same holders in the same order as reloadFirstPageFromDateRange, so callers can switch
 * between the two without reordering arguments.
 */
internal suspend fun reloadFirstPageFromFilter(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
) {
    // The mode is fixed here rather than shared. Changing it affects only filter-triggered
    // reloads, and date-range reloads stay in DIALOG.
    loadFirstPage(
        smoothList, loading, loadingMore, refreshing, pageNum, param, selectedList,
        condition, summaryData, billList, lastPage, LoadMode.DIALOG
    )
}
