/*
 * Packages a filter-pick handler as a no-argument function object that forwards its captured page
 * state to onFilterPick. The constructor holds the mutable state holders, the coroutine scope, one
 * list state, the smooth paged lists, callback records and the latest navigate callback, and
 * invoke passes them all through in one call. Because the fields are state holders, not snapshots,
 * each call reads their current contents.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData
import cn.valrorio.common.components.SmoothPagedListDataSource

import kotlinx.coroutines.CoroutineScope

internal class FilterPickAction(
    private val isOverview: MutableState<Boolean>,
    private val activeTabIndex: MutableIntState,
    private val routeKey: String,
    private val panes: MutableState<List<ContractPaneState>>,
    private val searchText: MutableState<String>,
    private val pendingShakeKey: MutableState<String>,
    private val initialized: MutableState<Boolean>,
    private val book: MutableState<ContractBookContext>,
    private val overviewAuth: MutableState<Boolean>,
    private val tabs: MutableState<List<ContractTabItem>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val smoothLists: List<SmoothPagedListDataSource<ContractSelectItemData>>,
    private val callbackRecords: Map<String, ContractCallbackRecord>,
    private val latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>,
) : () -> Unit {
    /**
     * Passing latestOnNavigate as State lets onFilterPick read the newest navigate lambda at the
     * time it runs.
     */
    override fun invoke() {
        onFilterPick(isOverview, activeTabIndex, routeKey, panes, searchText, pendingShakeKey, initialized, book, overviewAuth, tabs, scope, listState, smoothLists, callbackRecords, latestOnNavigate)
    }
}
