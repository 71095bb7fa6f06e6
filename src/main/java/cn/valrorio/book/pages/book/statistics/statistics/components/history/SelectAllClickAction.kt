/*
 * Exposes the select-all click on the history screen as a () -> Unit callback. It stores the
 * scope, query params, bill list, paged data source, loading flags, page counter, condition,
 * summary and last-page flag, and forwards them to onSelectAllClick.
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
 * Unlike the clear and remove actions, this constructor takes billList third, right after param,
 * and lastPage last. Callers that build these actions side by side must match each argument order.
 */
class SelectAllClickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<HistoryQueryParams>,
    private val billList: MutableState<List<Bill>>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<HistoryCondition>,
    private val summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    private val lastPage: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Forwards the stored references in constructor order to onSelectAllClick.
     */
    override fun invoke() {
        onSelectAllClick(scope, param, billList, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, lastPage)
    }
}
