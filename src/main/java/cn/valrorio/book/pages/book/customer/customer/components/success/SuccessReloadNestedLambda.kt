/*
 * Holds the full argument set of the top-level reload function, so reload can be started later by
 * calling run with nothing passed at that point. Each state holder, the lazy list and page state,
 * the list UI state and the logger are stored as references. As a result, reload reads and writes
 * the same objects the screen shares and sees whatever values they hold when run executes.
 * showStatistics, bindMode and tipMode are plain Boolean values fixed when the object is built.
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

// Reloads the list, leaving the reload flags at their defaults.
internal class SuccessReloadNestedLambda(
    private val listState: LazyListState,
    private val pageState: SuccessPageState,
    private val dataList: MutableState<List<CustomerListItem>>,
    private val book: MutableState<SuccessBookInfo>,
    private val pendingInitializationReload: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val pendingReload: MutableState<Boolean>,
    private val condition: MutableState<SuccessCondition>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val listUiState: CustomerListUiState,
    private val logger: Logger,
    private val showStatistics: Boolean,
    private val bindMode: Boolean,
    private val param: MutableState<SuccessParam>,
    private val smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    private val tipMode: Boolean,
    private val firstLoading: MutableState<Boolean>,
    private val soldData: MutableState<CustomerSuccessStatisticsData>,
    private val errIndex: MutableIntState,
) {
    /**
     * Can be called more than once, and every call forwards the same stored references; because it
     * is suspending, it needs a coroutine context.
     */
    suspend fun run() {
        // Every parameter is filled by name from the field of the same name, so no value is
        // altered or swapped on the way.
        reload(
            listState = listState,
            pageState = pageState,
            dataList = dataList,
            book = book,
            pendingInitializationReload = pendingInitializationReload,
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
        )
    }
}
