/*
 * Wraps the clear-selection click on the history screen as a no-argument function object. The
 * handler can then be passed wherever a () -> Unit callback is expected, and it carries its
 * Compose state holders and coroutine scope along.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

/**
 * Each argument is stored as given and never reassigned. The state stays shared with whoever built
 * the instance.
 */
class ClearSelectedClickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<HistoryQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<HistoryCondition>,
    private val summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Forwards every stored reference to onClearSelectedClick in the same order, so changes to
     * that function's parameters must be mirrored here.
     */
    override fun invoke() {
        onClearSelectedClick(scope, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage)
    }
}
