/*
 * Forwards to the shared reload just as the on-load path does, using reload's default show and
 * showLoading values.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

/**
 * Holds no state of its own; every holder belongs to the caller and is handed to reload by
 * reference.
 */
suspend fun failReloadSubscription(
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
    // The four Boolean holders from isLoading to loadingMore share one type, so only their
    // position here tells reload which is which.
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
