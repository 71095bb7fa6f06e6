/*
 * Does the same forwarding as reloadFailPage: every parameter goes unchanged to reload, so the two
 * currently behave identically apart from their names. It is suspending and must be called from a
 * coroutine.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * 回调触发时以默认选项重新加载列表。
 */
internal suspend fun reloadFailPageFromCallback(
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
    // reload is suspending, and nothing here catches its exceptions, so any failure propagates to
    // the caller of this function.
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
