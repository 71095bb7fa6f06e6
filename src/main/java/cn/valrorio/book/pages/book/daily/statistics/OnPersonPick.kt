/*
 * Bundles the screen state, the coroutine scope and the navigation inputs into a no-argument
 * callable, and each invocation forwards all of them to onPersonPick. The holders stay live
 * references, so onPersonPick sees values current at call time. callbackRecords and returnStateKey
 * are fixed at construction.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.DailyStatisticsBillsGroup
import cn.valrorio.book.services.DailyStatisticsBillsTopData
import cn.valrorio.common.models.DailyFilterParams

import kotlinx.coroutines.CoroutineScope

/**
 * childNavigationPending is passed as a MutableState, so onPersonPick can both read and set the
 * flag that the other pick callables also take.
 */
internal class OnPersonPick(
    private val scope: CoroutineScope,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<StatisticsDailySelectedTag>>,
    private val refreshToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val showLoadingMask: MutableState<Boolean>,
    private val listState: LazyListState,
    private val topData: MutableState<DailyStatisticsBillsTopData>,
    private val costData: MutableState<DailyStatisticsBillsGroup>,
    private val saleData: MutableState<DailyStatisticsBillsGroup>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val returnStateKey: String,
    private val currentBookId: MutableState<Long>,
    private val childNavigationPending: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    override fun invoke() {
        // As in OnItemPick, scope leads here. The order must follow onPersonPick's parameters,
        // since loading and showLoadingMask are both Boolean holders and would swap without an
        // error.
        onPersonPick(scope, queryParams, searchText, selectedList, refreshToken, loading, showLoadingMask, listState, topData, costData, saleData, callbackRecords, returnStateKey, currentBookId, childNavigationPending, latestOnNavigate)
    }
}
