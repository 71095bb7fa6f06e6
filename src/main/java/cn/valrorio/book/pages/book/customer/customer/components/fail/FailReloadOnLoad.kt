/*
 * Runs the shared reload on load with the caller's list, paging and error state. No show or
 * showLoading arguments are passed, so reload's default values apply.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * Takes the same state holders as the handler variant but no flags, so callers cannot choose
 * whether loading is shown.
 */
suspend fun failReloadOnLoad(
    listState: LazyListState,
    pageState: FailPageState,
    dataList: MutableState<List<CustomerListItem>>,
    condition: MutableState<FailCondition>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    logger: Logger,
    book: MutableState<FailBookInfo>,
    param: MutableState<FailParam>,
    errIndex: MutableIntState,
    firstLoading: MutableState<Boolean>
) {
    // Arguments follow reload's positional order. Swapping two MutableState<Boolean> holders such
    // as refreshing and loadingMore would still compile but would mix up their meaning.
    reload(
        listState,
        pageState,
        dataList,
        condition,
        isLoading,
        pendingReload,
        refreshing,
        loadingMore,
        listUiState,
        logger,
        book,
        param,
        errIndex,
        firstLoading
    )
}
