/*
 * Holds the state that a reload of the successful-customer list reads and writes, so the reload
 * can start with one call: scroll position, page state, loaded items, paging source, loading and
 * refresh flags, filter condition, book, statistics data and error index. Each MutableState is
 * handed over as the same holder object, so the reload's writes reach the holders the UI observes.
 * The three plain Booleans are fixed when the action is built, so a change to showStatistics,
 * bindMode or tipMode needs a new action.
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

// 以默认参数触发成交客户列表重载。
internal class SuccessReloadAction(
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
     * Suspends until reload returns, so cancelling the calling coroutine also cancels the wait.
     */
    suspend operator fun invoke() {
        // Every argument is named because there are six MutableState<Boolean> flags of the same
        // type (isLoading, pendingReload, refreshing, loadingMore, firstLoading,
        // pendingInitializationReload); passed by position, two of them could be swapped with no
        // compile error.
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
