/*
 * Chooses the load mode from the reload options and passes all shared state straight to runLoad.
 * The options also decide whether the bar and loading indicator show at start.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.sync.Mutex

/** 按刷新选项决定加载模式：已有数据且要求取新数据时取新，否则整体重载。 */
internal suspend fun handleReloadRunLoad(
    options: CommonReloadOptions,
    dataList: MutableState<List<CustomerListItem>>,
    loadMutex: Mutex,
    isLoading: MutableState<Boolean>,
    condition: MutableState<CommonCondition>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    errIndex: MutableIntState,
    listUiState: CustomerListUiState,
    pageState: CommonPageState,
    logger: Logger,
    currentPage: MutableIntState,
    firstLoading: MutableState<Boolean>
) {
    // LoadMode.New needs both getNew and existing rows; for example, getNew = true with an empty
    // list yields Reload, as does getNew = false with any list.
    val mode = if (options.getNew && readDataList(dataList).isNotEmpty()) {
        LoadMode.New
    } else {
        LoadMode.Reload
    }
    // options.show maps to showBarOnStart and options.showLoading to showLoadingOnStart; every
    // other argument is forwarded unchanged.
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
        mode = mode,
        showBarOnStart = options.show,
        showLoadingOnStart = options.showLoading
    )
}
