/*
 * Exposes the select-all click as a () -> Unit that forwards its captured scope, request
 * parameters, paging source and state holders to onSelectAllClick on every call. All of them are
 * shared holders rather than copies, so the callee's updates reach every composable that reads
 * them.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

internal class OnSelectAllClickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<DailyStatisticsParams?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData?>,
    private val lastPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The order here is positional and must follow the callee's parameters, because the
        // Boolean states cannot be told apart by type.
        onSelectAllClick(scope, param, billList, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, lastPage)
    }
}
