/*
 * Acts as the cleanup result of a disposable effect for the contract page, run when the effect
 * leaves composition or its keys change. When preservePageState is true, it first saves the list
 * positions for the route and then caches the page state. After that, it always unsubscribes from
 * the route-transition-finished event and resets the navigation tracking state.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

internal class PageStateDisposable(
    private val routeTransitionSubscription: String,
    private val preservePageState: MutableState<Boolean>,
    private val routeKey: String,
    private val listStates: List<LazyListState>,
    private val activeTabIndex: MutableIntState,
    private val panes: MutableState<List<ContractPaneState>>,
    private val searchText: MutableState<String>,
    private val pendingShakeKey: MutableState<String>,
    private val initialized: MutableState<Boolean>,
    private val book: MutableState<ContractBookContext>,
    private val overviewAuth: MutableState<Boolean>,
    private val isOverview: MutableState<Boolean>,
    private val tabs: MutableState<List<ContractTabItem>>,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep the list position and page state so the page can be restored when revisited
        if (preservePageState.value) {
            saveListPosition(routeKey, listStates, activeTabIndex)
            cacheCurrentPageState(routeKey, panes, activeTabIndex, searchText, pendingShakeKey, initialized, book, overviewAuth, isOverview, tabs)
        }
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        // Clearing the pressed key and zeroing the request id happen whether or not state was
        // preserved, so a revisited page starts with no pending navigation press.
        navigationPressedKey.value = ""
        navigationTransitionRequestId.longValue = 0L
    }
}
