/*
 * Restarts the complex bill list at its first page by handing every list, paging, query and
 * summary state holder to loadFirstPage in LoadMode.DIALOG.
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
 * State is passed as mutable holders so that loadFirstPage can write loading flags, the page
 * number, bills, summary and the last-page flag straight back into the panel's state.
 */
internal suspend fun reloadFirstPageFromDateRange(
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
    // All arguments are positional and must follow loadFirstPage's parameter order. Swapping
    // loading, loadingMore and refreshing, which share a type, would still compile but set the
    // wrong flags.
    loadFirstPage(
        smoothList, loading, loadingMore, refreshing, pageNum, param, selectedList,
        condition, summaryData, billList, lastPage, LoadMode.DIALOG
    )
}
