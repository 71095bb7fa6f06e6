/*
 * Exposes reload as a suspend entry point named reloadFromPage, passing the list, paging,
 * loading-flag, book and error state straight through.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * Callers must be in a coroutine, since this suspends for as long as reload does. The MutableState
 * arguments are shared references, so reload's writes are seen by everyone holding them.
 */
internal suspend fun reloadFromPage(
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
    firstLoading: MutableState<Boolean>,
) {
    // Named arguments pin each value to its reload parameter, so the many Boolean flags cannot be
    // swapped silently.
    reload(
        listState = listState,
        pageState = pageState,
        dataList = dataList,
        condition = condition,
        isLoading = isLoading,
        pendingReload = pendingReload,
        refreshing = refreshing,
        loadingMore = loadingMore,
        listUiState = listUiState,
        logger = logger,
        book = book,
        param = param,
        errIndex = errIndex,
        firstLoading = firstLoading,
    )
}
