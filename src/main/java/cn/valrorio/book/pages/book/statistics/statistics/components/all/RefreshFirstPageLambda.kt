/*
 * Holds the panel's list, loading flags, paging and query state, and reloads the first page with
 * LoadMode.REFRESH when invoked. Unlike ReloadFirstPageLambda, it does not call
 * cashbookStatisticsAllPanelSyncParam first, so param is used as it currently stands.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

internal class RefreshFirstPageLambda(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val param: MutableState<AllQueryParams>,
    private val condition: MutableState<AllCondition>,
    private val summaryData: MutableState<StatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Only the mode differs from the initial and reload paths, which pass LoadMode.NORMAL with
        // the same set of state.
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.REFRESH)
    }
}
