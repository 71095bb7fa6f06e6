/*
 * Runs a full reload of the customer list when asked to from outside the page. It goes ahead only
 * when three things hold: the external token is positive, bookInfoOf reports a selected book with
 * a positive id, and the list UI state has loaded at least once. When they hold, every list,
 * paging, loading and error state holder is handed straight to reload.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * external token 有效、账本已选定且列表已加载过时，重新加载当前列表。
 */
suspend fun reloadOnExternalToken(
    externalReloadToken: Long,
    listUiState: CustomerListUiState,
    bookState: MutableState<MyBookInfo>,
    listState: LazyListState,
    dataListState: MutableState<List<CustomerListItem>>,
    conditionState: MutableState<MyCondition>,
    isLoadingState: MutableState<Boolean>,
    pendingReloadState: MutableState<Boolean>,
    needsReloadState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    state: MyPageState,
    logger: Logger,
    paramState: MutableState<MyParam>,
    tipMode: String,
    firstLoadingState: MutableState<Boolean>,
    errIndexState: MutableIntState,
) {
    // A token of 0 or less counts as no request, and while loadedOnce is false this path never
    // issues the list's first load.
    if (externalReloadToken <= 0L || bookInfoOf(bookState).bookId <= 0L || !listUiState.loadedOnce) {
        return
    }
    // The two trailing false arguments are positional and unnamed, so their order must match
    // reload's parameter list.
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
        state = state,
        logger = logger,
        bookState = bookState,
        paramState = paramState,
        tipMode = tipMode,
        firstLoadingState = firstLoadingState,
        errIndexState = errIndexState,
        false,
        false,
    )
}
