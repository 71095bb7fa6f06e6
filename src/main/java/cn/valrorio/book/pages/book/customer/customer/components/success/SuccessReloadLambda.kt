/*
 * Bundles every argument of the top-level reload function into one object, so the call can be made
 * later through run without the caller supplying them again. The MutableState and MutableIntState
 * holders, the list and page states, the UI state and the logger are kept as references. Reload
 * therefore works on the same instances the rest of the screen holds, and it sees their values at
 * the moment run is called. The three Boolean options are copied at construction, so changing them
 * afterwards has no effect on an existing instance.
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
internal class SuccessReloadLambda(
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
     * Suspending, so it must be called from a coroutine or another suspend function; each call
     * repeats the reload with the same captured holders.
     */
    suspend fun run() {
        // Named arguments map each stored field to the parameter of the same name, so the order of
        // the fields here does not matter.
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
