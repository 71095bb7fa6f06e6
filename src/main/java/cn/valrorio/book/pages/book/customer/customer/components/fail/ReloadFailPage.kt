/*
 * A suspending entry point that forwards its list, paging, loading-flag, book and param state
 * unchanged to reload. keyword, selectedList and scope are not among its inputs, so they are not
 * passed on.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * 以默认选项重新加载列表。
 */
internal suspend fun reloadFailPage(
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
    // Arguments are passed by name, one for one with this function's parameters. Any new required
    // parameter of reload must therefore be added here and in reloadFailPageFromCallback as well.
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
        firstLoading = firstLoading
    )
}
