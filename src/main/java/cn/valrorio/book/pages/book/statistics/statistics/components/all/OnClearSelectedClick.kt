/*
 * Packages the clear-selection action as an object implementing () -> Unit, so it can be handed
 * over wherever a no-argument callback is expected. The constructor captures the coroutine scope,
 * query parameters, paged data source and the Compose state holders for the loading flags, page
 * number, condition, summary, bill list and last-page flag.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

internal class OnClearSelectedClick(
    private val scope: CoroutineScope,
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
) : () -> Unit {
    /**
     * Each call passes the same holders to onClearSelectedClick, so it reads and writes their
     * current values, not copies taken at construction.
     */
    override fun invoke() {
        onClearSelectedClick(
            scope,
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
        )
    }
}
