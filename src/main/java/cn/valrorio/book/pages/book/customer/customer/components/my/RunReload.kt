/*
 * Adapts a show and forceReload pair of flags to reload's isReset and animate parameters, and
 * passes every other holder through unchanged.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * Being suspend, it returns only when reload returns, so a coroutine caller can sequence work
 * after it.
 */
suspend fun runReload(
    show: Boolean,
    forceReload: Boolean,
    listState: LazyListState,
    dataList: MutableState<List<CustomerListItem>>,
    condition: MutableState<MyCondition>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    reloadPending: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    state: MyPageState,
    logger: Logger,
    bookInfo: MutableState<MyBookInfo>,
    param: MutableState<MyParam>,
    emptyMode: String,
    firstLoading: MutableState<Boolean>,
    errIndex: MutableIntState
) {
    // Named arguments keep the many same-typed holders from being swapped, and pendingReload and
    // reloadPending go to their own separate parameters. show becomes isReset, and animate is the
    // negation of forceReload: forceReload = true gives animate = false, and forceReload = false
    // gives animate = true.
    reload(
        listState = listState,
        dataList = dataList,
        condition = condition,
        isLoading = isLoading,
        pendingReload = pendingReload,
        reloadPending = reloadPending,
        refreshing = refreshing,
        loadingMore = loadingMore,
        listUiState = listUiState,
        state = state,
        logger = logger,
        bookInfo = bookInfo,
        param = param,
        emptyMode = emptyMode,
        firstLoading = firstLoading,
        errIndex = errIndex,
        isReset = show,
        animate = !forceReload
    )
}
