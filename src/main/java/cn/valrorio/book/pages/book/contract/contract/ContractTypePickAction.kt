/*
 * Turns the contract page's shared state into a no-argument callback that runs onContractTypePick.
 * One instance captures the holders once, and every invoke passes the same references on. Repeated
 * calls therefore act on the state as it stands each time, not on values fixed when the object was
 * created.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData
import cn.valrorio.common.components.SmoothPagedListDataSource
import kotlinx.coroutines.CoroutineScope

/**
 * As a () -> Unit, an instance can be handed to any API expecting a plain callback. routeKey is
 * the only plain value among the fields. latestOnNavigate wraps the navigate function in a State,
 * so the callee can read whichever function is current when it runs.
 */
private class ContractTypePickAction(
    private val activeTabIndex: MutableIntState,
    private val routeKey: String,
    private val panes: MutableState<List<ContractPaneState>>,
    private val searchText: MutableState<String>,
    private val pendingShakeKey: MutableState<String?>,
    private val initialized: MutableState<Boolean>,
    private val book: MutableState<ContractBookContext?>,
    private val overviewAuth: MutableState<Boolean>,
    private val isOverview: MutableState<Boolean>,
    private val tabs: MutableState<List<ContractTabItem>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val smoothLists: List<SmoothPagedListDataSource<ContractSelectItemData>>,
    private val callbackRecords: Map<String, ContractCallbackRecord>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {
    /**
     * Named arguments keep this call independent of parameter order in onContractTypePick. The
     * method itself returns Unit and only forwards what it captured.
     */
    override fun invoke() {
        onContractTypePick(
            activeTabIndex = activeTabIndex,
            routeKey = routeKey,
            panes = panes,
            searchText = searchText,
            pendingShakeKey = pendingShakeKey,
            initialized = initialized,
            book = book,
            overviewAuth = overviewAuth,
            isOverview = isOverview,
            tabs = tabs,
            scope = scope,
            listState = listState,
            smoothLists = smoothLists,
            callbackRecords = callbackRecords,
            latestOnNavigate = latestOnNavigate
        )
    }
}
