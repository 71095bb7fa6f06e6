/*
 * Starts loads for the public-customer list and draws its load-more footer. Both entry points look
 * up the same shared page state through CommonPageStateStore.get, using the list's
 * CustomerListUiState as the key, and hand it, together with the state holders they are given, to
 * runLoad with a load mode. getCustomers loads once: Reload on first entry, otherwise Refresh.
 * LazyLoadMore asks for the next page whenever the list's item count changes. The small functions
 * at the end read or write a state holder's value.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** The public-customer list's loads, as Common() asks for them: the first entry loads the list anew, a pull refreshes it. */
internal object CommonRepository {
    /**
     * Only some of the parameters reach runLoad. The page number and the first-loading flag it
     * uses come from the shared page state, not from page or firstEntering, so the caller has no
     * way to pick the page.
     */
    fun getCustomers(
        scope: CoroutineScope,
        dataListState: MutableState<List<CustomerListItem>>,
        loadingStateVar: MutableState<Boolean>,
        loadingBackgroundStateVar: MutableState<CommonCondition>,
        mutex: Mutex,
        listState: LazyListState,
        refreshingStateVar: MutableState<Boolean>,
        loadingMoreStateVar: MutableState<Boolean>,
        errStateIndexVar: MutableIntState,
        entering: Boolean,
        firstEntering: Boolean = false,
        customerListUiState: CustomerListUiState,
        pageSize: Int,
        lg: Logger,
        page: Int,
        onFirstLoadComplete: () -> Unit
    ) {
        // Looked up before launching, so this load and the footer's load-more work on the same
        // page state for this list.
        val pageState = CommonPageStateStore.get(customerListUiState)
        scope.launch {
            runLoad(
                mutex, loadingStateVar, loadingBackgroundStateVar, listState, refreshingStateVar, dataListState,
                loadingMoreStateVar, errStateIndexVar, customerListUiState, pageState, lg, pageState.currentPageState,
                pageState.firstLoadingState, if (firstEntering) LoadMode.Reload else LoadMode.Refresh, false, false
            )
            // Runs in the same coroutine once runLoad has returned, whichever mode was used.
            onFirstLoadComplete()
        }
    }
}

/** The list's last row: asks for the next page once it comes into view, until the last page. */
@Composable
internal fun LazyLoadMore(
    scope: CoroutineScope,
    listState: LazyListState,
    pageSize: Int,
    dataListState: MutableState<List<CustomerListItem>>,
    customerListUiState: CustomerListUiState,
    onPositionChanged: (Long) -> Unit
) {
    // Looked up again only when a different list state is passed in.
    val pageState = remember(customerListUiState) { CommonPageStateStore.get(customerListUiState) }
    // This lock is remembered by this footer, so it is a separate object from the mutex the caller
    // hands to getCustomers.
    val mutex = remember { Mutex() }
    // Shows whether a next page is being fetched or the last page has been reached, using the
    // shared state's values.
    CommonLoadMoreItem(pageState.loadingMoreState.value, pageState.conditionState.value.isLastPage)
    // Keyed on the item count, so the effect runs when the footer first appears and again each
    // time a page changes the count. For example, 20 items growing to 40 asks for the page after
    // that. Whether a request is actually made is up to runLoad.
    LaunchedEffect(customerItems(dataListState).size) {
        // The caller receives the new item count, as a Long, before the load starts.
        onPositionChanged(customerItems(dataListState).size.toLong())
        // The load runs in the caller's scope, not the effect's, so a restart of the effect does
        // not cancel a load that is still running.
        scope.launch {
            runLoad(
                mutex, pageState.isLoadingState, pageState.conditionState, listState, pageState.refreshingState,
                dataListState, pageState.loadingMoreState, pageState.errIndexState, customerListUiState, pageState,
                Logger("CustomerCommon"), pageState.currentPageState, pageState.firstLoadingState, LoadMode.Load, false, false
            )
        }
    }
}

/**
 * No-op defaults for callers that pass no navigation callback or bar-visibility callback.
 */
internal fun defaultOnNavigate(route: String, params: Map<String, Any>) {}

internal fun defaultOnPageBarVisibilityChange(visible: Boolean) {}

/**
 * Thin accessors over a state holder. Several differently named readers return the same value, and
 * each setter replaces the whole value, so readers in composition see the change.
 */
internal fun customerItems(state: MutableState<List<CustomerListItem>>): List<CustomerListItem> = state.value
internal fun getItems(state: MutableState<List<CustomerListItem>>): List<CustomerListItem> = state.value
internal fun currentItems(state: MutableState<List<CustomerListItem>>): List<CustomerListItem> = state.value
internal fun setCustomerList(state: MutableState<List<CustomerListItem>>, value: List<CustomerListItem>) { state.value = value }
internal fun setCurrentItems(state: MutableState<List<CustomerListItem>>, value: List<CustomerListItem>) { state.value = value }
internal fun getCondition(state: MutableState<CommonCondition>): CommonCondition = state.value
internal fun setCondition(state: MutableState<CommonCondition>, value: CommonCondition) { state.value = value }
internal fun isLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun isFirstLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value
internal fun isGoTopShown(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setError(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Writes through intValue, so the count is stored without boxing it as an Integer.
 */
internal fun setLoadedCount(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getErrorCount(state: MutableIntState): Int = state.intValue
internal fun setErrorCount(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Returns whatever the State holds at the moment of the call, so a callback kept in
 * rememberUpdatedState is read fresh each time.
 */
internal fun <T> navigateFunction(state: State<T>): T = state.value
internal fun showBarCallbackOf(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value
