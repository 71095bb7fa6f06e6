/*
 * Wraps one reload of the customer list in a callable object. The constructor captures the list
 * scroll state, data list, filter condition, loading, refresh and pending-reload flags, paging,
 * book and parameter state and the error index. The suspend invoke passes every one of them by
 * name to the top-level reload function, so reading and writing the shared Compose state happens
 * in reload and not here.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * Stores the state holders themselves rather than their values, so one instance can be invoked
 * again and again as those states change.
 */
internal class MyCallbackReloadAction(
    private val listState: LazyListState,
    private val dataListState: MutableState<List<CustomerListItem>>,
    private val conditionState: MutableState<MyCondition>,
    private val isLoadingState: MutableState<Boolean>,
    private val pendingReloadState: MutableState<Boolean>,
    private val needsReloadState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val listUiState: CustomerListUiState,
    private val pageState: MyPageState,
    private val logger: Logger,
    private val bookState: MutableState<MyBookInfo>,
    private val paramState: MutableState<MyParam>,
    private val tipMode: String,
    private val firstLoadingState: MutableState<Boolean>,
    private val errIndexState: MutableIntState
) {
    suspend operator fun invoke() {
        reload(
            listState = listState,
            dataListState = dataListState,
            conditionState = conditionState,
            isLoadingState = isLoadingState,
            pendingReloadState = pendingReloadState,
            needsReloadState = needsReloadState,
            refreshingState = refreshingState,
            loadingMoreState = loadingMoreState,
            listUiState = listUiState,
            pageState = pageState,
            logger = logger,
            bookState = bookState,
            paramState = paramState,
            tipMode = tipMode,
            firstLoadingState = firstLoadingState,
            errIndexState = errIndexState
        )
    }
}
