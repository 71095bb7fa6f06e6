/*
 * Builds the history panel's filter click handler: the returned no-argument lambda passes the book
 * id, the shared state holders, callbackRecords and latestOnNavigate to
 * cashbookStatisticsHistoryPanelOnFilterClick on every click.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

/**
 * latestOnNavigate comes in as a State, not a plain function. The callee can therefore read the
 * navigation callback current at click time, even though the lambda was built earlier. Nothing
 * runs until the lambda is invoked.
 */
internal fun filterClickAction(
    scope: CoroutineScope,
    cacheBookId: Long,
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
    callbackRecords: Map<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
): () -> Unit = {
    cashbookStatisticsHistoryPanelOnFilterClick(
        scope,
        cacheBookId,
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
        callbackRecords,
        latestOnNavigate,
    )
}
