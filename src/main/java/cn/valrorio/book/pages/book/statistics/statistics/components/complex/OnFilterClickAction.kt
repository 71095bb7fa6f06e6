/*
 * Turns a filter-button click into a no-argument function object. It captures the panel's shared
 * Compose state, the coroutine scope, the cached book id, the callbackRecords map and a State
 * holding the navigation callback. It forwards all of them to
 * cashbookStatisticsComplexPanelOnFilterClick on every click. Because the navigation callback is
 * held as State, the click uses whatever callback is current when it fires, not the one present at
 * construction.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/** 筛选按钮点击 */
class OnFilterClickAction(
    private val scope: CoroutineScope,
    private val cacheBookId: Long,
    private val param: MutableState<ComplexQueryParams?>,
    private val selectedList: MutableState<List<ComplexSelectedTagItem>>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ComplexCondition?>,
    private val summaryData: MutableState<StatComplexSummaryData?>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {
    /**
     * Arguments are positional, so this list must stay in step with the target's parameter order
     * whenever either one changes.
     */
    override fun invoke() = cashbookStatisticsComplexPanelOnFilterClick(
        scope, cacheBookId, param, selectedList, smoothList, loading, loadingMore, refreshing,
        pageNum, condition, summaryData, billList, lastPage, callbackRecords, latestOnNavigate,
    )
}
