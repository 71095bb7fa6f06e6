/*
 * Forwards a customer-list reload to reload and adds no logic of its own. It passes listState and
 * every shared page state through unchanged, so reload reads and writes the same loading flags,
 * list data and error index that the rest of the page observes. Unlike initialCustomerLoad, it
 * takes a LazyListState and neither touches the header counters nor fires an event.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

private suspend fun reloadCustomerList(
    listState: LazyListState,
    dataList: MutableState<List<CustomerListItem>>,
    condition: MutableState<MyCondition>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    pageState: MyPageState,
    logger: Logger,
    book: MutableState<MyBookInfo>,
    param: MutableState<MyParam>,
    tipMode: String,
    firstLoading: MutableState<Boolean>,
    errIndex: MutableIntState,
) {
    // The argument order must match reload's parameter list; dataList comes second here, after
    // listState.
    reload(
        listState,
        dataList,
        condition,
        isLoading,
        pendingReload,
        needsReload,
        refreshing,
        loadingMore,
        listUiState,
        pageState,
        logger,
        book,
        param,
        tipMode,
        firstLoading,
        errIndex,
    )
}
