/*
 * Bundles the screen state, the coroutine scope and the navigation inputs into a no-argument
 * callable, and each invocation forwards all of them to onPayTypePick. The state holders are
 * captured by reference, so each call passes their current contents. callbackRecords and
 * returnStateKey are plain values that stay as they were when the object was built.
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
 * latestOnNavigate is held as a State, so the navigate lambda can be replaced between calls
 * without rebuilding this object.
 */
internal class OnPayTypePick(
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<StatisticsDailySelectedTag>>,
    private val refreshToken: MutableIntState,
    private val scope: CoroutineScope,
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
        // Here scope follows refreshToken, as in ClearSelected; costData and saleData share a
        // type, so a swap would compile silently.
        onPayTypePick(queryParams, searchText, selectedList, refreshToken, scope, loading, showLoadingMask, listState, topData, costData, saleData, callbackRecords, returnStateKey, currentBookId, childNavigationPending, latestOnNavigate)
    }
}
