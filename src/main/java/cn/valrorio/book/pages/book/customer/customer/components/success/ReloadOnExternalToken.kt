/*
 * Reloads the sold-customer list when an external token arrives, handing the same shared state
 * holders to reloadSuccess. The call is skipped unless the token is positive, a book id is set and
 * the list has loaded once, so nothing reloads before the first load has happened. The reload is
 * requested without a loading indicator and without clearing first.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

/** 外部触发刷新成交客户列表 */
internal suspend fun reloadOnExternalToken(
    externalReloadToken: Long,
    listUiState: CustomerListUiState,
    listState: LazyListState,
    pageState: SuccessPageState,
    dataList: MutableState<List<CustomerListItem>>,
    pendingInitializationReload: MutableState<Boolean>,
    book: MutableState<SuccessBookInfo>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    condition: MutableState<SuccessCondition>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    param: MutableState<SuccessParam>,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoading: MutableState<Boolean>,
    soldData: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState
) {
    // Each condition alone ends the call. For example, token 5 with book id 0 still does nothing,
    // as does any token before the first load.
    if (externalReloadToken <= 0L ||
        successBookInfo(book).bookId <= 0L ||
        !listUiState.loadedOnce
    ) {
        return
    }
    // Every state holder is passed straight through, so reloadSuccess changes the same states the
    // page reads. The last two flags are both false.
    reloadSuccess(listState = listState,
        pageState = pageState,
        dataList = dataList,
        pendingInitializationReload = pendingInitializationReload,
        book = book,
        isLoading = isLoading,
        pendingReload = pendingReload,
        condition = condition,
        refreshing = refreshing,
        loadingMore = loadingMore,
        listUiState = listUiState,
        logger = logger,
        showStatistics = showStatistics,
        bindMode = bindMode,
        param = param,
        smoothList = smoothList,
        tipMode = tipMode,
        firstLoading = firstLoading,
        soldData = soldData,
        errIndex = errIndex,
        showLoadingIndicator = false,
        clearBeforeReload = false
    )
}
