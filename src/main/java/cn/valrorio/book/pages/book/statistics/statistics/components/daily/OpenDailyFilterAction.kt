/*
 * Packages the handler that opens the daily filter as a () -> Unit. It keeps the book id, scope,
 * paging source, list and summary states, the callback-record map and a holder for the navigation
 * function, and each call hands them to openDailyFilter. Because latestOnNavigate is passed as a
 * State rather than as its current value, the callee reads whichever navigation lambda the state
 * holds when it reads it, not one fixed when this object was built.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

internal class OpenDailyFilterAction(
    private val cacheBookId: Long,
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
    private val callbackRecords: MutableMap<String, Pair<String?, String>>,
    private val latestOnNavigate: State<(route: String, args: Map<String, Any?>) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments make this call independent of parameter order, unlike the positional
        // calls in the sibling actions.
        openDailyFilter(
            cacheBookId = cacheBookId,
            scope = scope,
            param = param,
            smoothList = smoothList,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            callbackRecords = callbackRecords,
            latestOnNavigate = latestOnNavigate
        )
    }
}
