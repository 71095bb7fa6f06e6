/*
 * Collects the state that the screen's first load needs and forwards it to the shared reload
 * function when invoked. It takes the same holders and passes the same flags, clearCache = true
 * and reset = true, as SuccessCallbackReload, so the two calls behave identically. Making the
 * initial load differ means changing the arguments passed here.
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

/**
 * The holder fields are references shared with the screen, so values that reload writes are
 * visible wherever the same holders are read. The three plain Booleans are fixed when the instance
 * is built.
 */
class SuccessInitialReload(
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
    private val errIndex: MutableIntState
) {
    /**
     * Because this is a suspend operator, the instance is called directly, like initialReload(),
     * from inside a coroutine.
     */
    suspend operator fun invoke() {
        // The order must match reload's parameters exactly. pendingInitializationReload, isLoading
        // and pendingReload are all MutableState<Boolean>, so a mix-up among them would not be
        // caught by the compiler.
        reload(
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
            listUiState,
            logger,
            showStatistics,
            bindMode,
            param,
            smoothList,
            tipMode,
            firstLoading,
            soldData,
            errIndex,
            clearCache = true,
            reset = true
        )
    }
}
