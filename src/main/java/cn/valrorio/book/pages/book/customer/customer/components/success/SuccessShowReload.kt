package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

/** 以默认选项重新加载列表数据。 */
internal suspend fun successShowReload(
    show: Boolean,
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
    listUiState: CustomerListUiState,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    param: MutableState<SuccessParam>,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoading: MutableState<Boolean>,
    soldData: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState
) = successReload(
    listState, pageState, dataList, book, pendingInitializationReload, isLoading,
    pendingReload, condition, refreshing, loadingMore, listUiState, logger,
    showStatistics, bindMode, param, smoothList, tipMode, firstLoading, soldData,
    errIndex, show,
)
