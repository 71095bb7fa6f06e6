/*
 * Bundles the date-type handler's scope and list state, plus a cached book id, callback records, a
 * price target and a navigation callback, into a no-argument callback object. Each invocation
 * forwards all fifteen captured values, in constructor order, to onFilterClick.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

internal class FilterClickHandler(
    private val scope: CoroutineScope,
    private val cacheBookId: Long,
    private val param: MutableState<SoldStatQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val priceTarget: MutableState<SoldPriceTarget>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    /**
     * latestOnNavigate is passed as the State wrapper rather than its current value, so
     * onFilterClick can read whichever navigation lambda the State holds when it runs, not one
     * fixed at construction.
     */
    override fun invoke() {
        onFilterClick(scope, cacheBookId, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, priceTarget, latestOnNavigate)
    }
}
