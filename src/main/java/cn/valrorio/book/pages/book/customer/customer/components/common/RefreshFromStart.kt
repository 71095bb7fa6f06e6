/*
 * Starts a fresh load of the customer list. It clears the loadMore flag in the shared condition
 * state, then passes all the list, paging and loading state holders to runLoad in Refresh mode.
 * Because the same MutableState objects are passed on, anything runLoad writes to them reaches
 * every other holder.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.sync.Mutex

internal suspend fun refreshFromStart(
    condition: MutableState<CommonCondition>,
    loadMutex: Mutex,
    isLoading: MutableState<Boolean>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    dataList: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    errIndex: MutableIntState,
    listUiState: CustomerListUiState,
    pageState: CommonPageState,
    logger: Logger,
    currentPage: MutableIntState,
    firstLoading: MutableState<Boolean>,
) {
    // This runs before runLoad is called, so any read of the condition during the load already
    // sees loadMore as false.
    condition.value = condition.value.copy(loadMore = false)
    runLoad(
        loadMutex = loadMutex,
        isLoading = isLoading,
        condition = condition,
        listState = listState,
        refreshing = refreshing,
        dataList = dataList,
        loadingMore = loadingMore,
        errIndex = errIndex,
        listUiState = listUiState,
        pageState = pageState,
        logger = logger,
        currentPage = currentPage,
        firstLoading = firstLoading,
        mode = LoadMode.Refresh,
    )
}
