/*
 * Suspends for 500 milliseconds and then hands its twenty-three arguments to onSearchConfirm in
 * the order it received them. Nothing is read or written before the pause ends. The state holders
 * are passed as references, so onSearchConfirm sees whatever keyword, selectedList and param hold
 * after the wait, not when this function was called. The scope argument is only passed along and
 * is not used here.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun searchSubscription(
    listUiState: CustomerListUiState?,
    scope: CoroutineScope,
    selectedList: MutableState<List<SuccessSelectedFilterItem>>,
    param: MutableState<SuccessParam>,
    keyword: MutableState<String>,
    listState: LazyListState,
    pageState: SuccessPageState,
    dataList: MutableState<List<CustomerListItem>>,
    book: MutableState<SuccessBookInfo>,
    pendingInitializationReload: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    condition: MutableState<SuccessCondition>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    logger: Logger?,
    showStatistics: Boolean,
    bindMode: Boolean,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>?>,
    tipMode: Boolean,
    firstLoading: MutableState<Boolean>,
    soldData: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState,
) {
    // Wait briefly before running the search
    delay(500)
    // delay is cancellable, so if the calling coroutine is cancelled during the 500 ms wait, this
    // call never runs. A caller that cancels the previous job before starting a new one therefore
    // gets only the last search. listUiState may be null and is passed on as it is.
    onSearchConfirm(
        listUiState,
        scope,
        selectedList,
        param,
        keyword,
        listState,
        pageState,
        dataList,
        book,
        pendingInitializationReload,
        isLoading,
        pendingReload,
        condition,
        refreshing,
        loadingMore,
        logger,
        showStatistics,
        bindMode,
        smoothList,
        tipMode,
        firstLoading,
        soldData,
        errIndex,
    )
}
