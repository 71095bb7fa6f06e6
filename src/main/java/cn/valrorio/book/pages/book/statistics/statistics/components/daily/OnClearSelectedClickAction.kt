/*
 * Wraps the clear-selection click as an object implementing () -> Unit, so it can be passed
 * wherever a no-argument callback is expected. It captures the scope, the paging source and the
 * state holders when it is built. Each call hands those same instances to onClearSelectedClick, so
 * anything that function writes into them is seen by every reader of those states.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

internal class OnClearSelectedClickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<DailyStatisticsParams?>,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The call is positional, and loading, loadingMore, refreshing and lastPage all share one
        // type, so swapping any two of them still compiles but mixes up their meanings.
        onClearSelectedClick(scope, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage)
    }
}
