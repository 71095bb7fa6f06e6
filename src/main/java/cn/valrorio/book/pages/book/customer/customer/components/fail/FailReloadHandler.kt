/*
 * Forwards a reload request to the shared reload routine. It passes the caller's list, paging and
 * error state through unchanged, and turns the force flag into whether a loading indicator is
 * shown.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * Each state holder is passed by reference, so any change reload makes to it is seen by the
 * caller.
 */
suspend fun failReloadHandler(
    show: Boolean,
    forceReload: Boolean,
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
    // A forced reload hides the loading indicator: forceReload true gives showLoading false, while
    // show is passed on as it is.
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
        firstLoading,
        show = show,
        showLoading = !forceReload
    )
}
