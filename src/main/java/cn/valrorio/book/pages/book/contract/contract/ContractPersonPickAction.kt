/*
 * Bundles the contract page's state holders into a no-argument callback that runs onPersonPick.
 * The MutableState fields are shared references rather than snapshots, so any change onPersonPick
 * makes to them lands in the same state the rest of the page holds, and reads see the values
 * current at call time.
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
 * Here the constructor lists book first, unlike the sibling pick actions. That is harmless because
 * the forwarding call names each argument. routeKey and the list and scope objects stay fixed per
 * instance, and the navigate lambda is reached through a State.
 */
private class ContractPersonPickAction(
    private val book: MutableState<ContractBookContext?>,
    private val activeTabIndex: MutableIntState,
    private val routeKey: String,
    private val panes: MutableState<List<ContractPaneState>>,
    private val searchText: MutableState<String>,
    private val pendingShakeKey: MutableState<String?>,
    private val initialized: MutableState<Boolean>,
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
     * Forwards all fifteen captured values to onPersonPick by name and returns Unit. Any
     * filtering, tab switching or navigation happens inside that function, not here.
     */
    override fun invoke() {
        onPersonPick(
            book = book,
            activeTabIndex = activeTabIndex,
            routeKey = routeKey,
            panes = panes,
            searchText = searchText,
            pendingShakeKey = pendingShakeKey,
            initialized = initialized,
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
