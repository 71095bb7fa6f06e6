/*
 * Builds the callback for removing a selected entry. The returned lambda takes an index and hands
 * it to onRemoveSelected, along with the scope and every captured state object.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * The builder does not suspend, so scope is passed on for any coroutine work. State objects are
 * captured by reference, and their current values are read whenever the lambda runs. simpleMode,
 * however, is a plain Boolean fixed when the handler is built.
 */
internal fun removeSelectedHandler(
    simpleMode: Boolean,
    scope: CoroutineScope,
    param: MutableState<FailParam>,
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
    errIndex: MutableIntState,
    firstLoading: MutableState<Boolean>,
    selectedList: MutableState<List<FailSelectedFilterItem>>,
): (Int) -> Unit = { index ->
    onRemoveSelected(
        simpleMode = simpleMode,
        scope = scope,
        param = param,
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
        errIndex = errIndex,
        firstLoading = firstLoading,
        selectedList = selectedList,
        index = index,
    )
}
