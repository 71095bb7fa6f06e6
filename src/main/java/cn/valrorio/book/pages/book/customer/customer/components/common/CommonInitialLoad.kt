/*
 * Runs on a page's first load. When the page is not selected, it first asks for the page bar to be
 * shown. It then either clears the first-loading flag for a page already loaded once, or starts a
 * full reload through runLoad with the bar and loading indicator shown at start.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.sync.Mutex

/** 页面首次加载：已加载过则结束首屏加载状态，否则启动一次整体重载。 */
internal suspend fun commonInitialLoad(
    selected: Boolean,
    listUiState: CustomerListUiState,
    latestOnPageBarVisibilityChange: State<(Boolean) -> Unit>,
    isLoading: MutableState<Boolean>,
    firstLoading: MutableState<Boolean>,
    loadMutex: Mutex,
    condition: MutableState<CommonCondition>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    dataList: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    errIndex: MutableIntState,
    pageState: CommonPageState,
    logger: Logger,
    currentPage: MutableIntState
) {
    if (!selected) {
        latestOnPageBarVisibilityChange.value.invoke(true)
    }
    // Both conditions are needed: while a load is still in progress, the first-loading flag is
    // left as it is.
    if (listUiState.loadedOnce && !readIsLoading(isLoading)) {
        writeFirstLoading(firstLoading, false)
    }
    // This is checked separately from the line above, so a page already loaded once never triggers
    // a reload here, whatever isLoading holds.
    if (!listUiState.loadedOnce) {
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
            mode = LoadMode.Reload,
            showBarOnStart = true,
            showLoadingOnStart = true
        )
    }
}
