/*
 * Packages a date-type toggle as a no-argument function object that forwards captured page state
 * to toggleDateType. It holds the active tab index, route key, scope, mutable page state holders,
 * a single list state and the smooth paged lists, and invoke passes them through unchanged.
 * Because the fields are state holders, each call acts on their current values.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData
import cn.valrorio.common.components.SmoothPagedListDataSource

import kotlinx.coroutines.CoroutineScope

internal class ToggleDateTypeAction(
    private val activeTabIndex: MutableIntState,
    private val routeKey: String,
    private val scope: CoroutineScope,
    private val panes: MutableState<List<ContractPaneState>>,
    private val searchText: MutableState<String>,
    private val pendingShakeKey: MutableState<String>,
    private val initialized: MutableState<Boolean>,
    private val book: MutableState<ContractBookContext>,
    private val overviewAuth: MutableState<Boolean>,
    private val isOverview: MutableState<Boolean>,
    private val tabs: MutableState<List<ContractTabItem>>,
    private val listState: LazyListState,
    private val smoothLists: List<SmoothPagedListDataSource<ContractSelectItemData>>,
) : () -> Unit {
    /**
     * Unlike FilterPickAction, this passes no navigate callback and no callback records.
     */
    override fun invoke() {
        toggleDateType(activeTabIndex, routeKey, scope, panes, searchText, pendingShakeKey, initialized, book, overviewAuth, isOverview, tabs, listState, smoothLists)
    }
}
