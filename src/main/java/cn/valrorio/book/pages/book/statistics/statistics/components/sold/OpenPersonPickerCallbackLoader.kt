/*
 * Packs the sold panel's paged source, busy flags, page number, query inputs, summary, bill list
 * and last-page flag into one object. A single suspend execute call can then reload the first
 * page. No copies are made, so whatever loadFirstPage changes is seen by every observer of these
 * same states.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * Holds references only. The loadingMore flag arrives at loadFirstPage as isPendingState.
 */
internal class OpenPersonPickerCallbackLoader(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val param: MutableState<SoldStatQueryParams>,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) {
    /**
     * Must be called from a coroutine. Every call triggers one loadFirstPage run, always in
     * LoadMode.DIALOG.
     */
    suspend fun execute() {
        loadFirstPage(
            dataSource = smoothList,
            isLoadingState = loading,
            isPendingState = loadingMore,
            isRefreshingState = refreshing,
            pageNumState = pageNum,
            queryParamState = param,
            conditionState = condition,
            summaryState = summaryData,
            billsState = billList,
            isLastPageState = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}
