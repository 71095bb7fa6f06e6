/*
 * Re-syncs the query parameters and then loads the first page in LoadMode.NORMAL. These are the
 * same two steps InitialLoadLambda performs, but without the active and initialLoaded checks, the
 * book id setup or the role lookup, so it runs on every invocation.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

internal class ReloadFirstPageLambda(
    private val param: MutableState<AllQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<AllCondition>,
    private val summaryData: MutableState<StatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The sync call finishes before loadFirstPage reads param and condition, so the first page
        // is requested with the synced parameters.
        cashbookStatisticsAllPanelSyncParam(param)
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.NORMAL)
    }
}
