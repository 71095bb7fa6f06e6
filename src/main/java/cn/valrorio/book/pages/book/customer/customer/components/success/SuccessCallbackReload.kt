/*
 * Wraps the shared reload function in an object, so a screen can start a full reload with one call
 * instead of passing twenty state holders at each call site. The constructor captures the holders
 * once. Each invoke forwards them in a fixed order, with clearCache and reset both set to true.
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
 * The MutableState and MutableIntState fields are holders, not copies of values. reload therefore
 * reads and writes whatever they contain at call time. showStatistics, bindMode and tipMode are
 * plain Booleans and stay fixed for the life of this instance.
 */
class SuccessCallbackReload(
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
     * Because this is a suspend operator, callers use the instance like a function, for example
     * callbackReload(), and can only do so from a coroutine.
     */
    suspend operator fun invoke() {
        // Arguments are positional, and several neighbours share the type MutableState<Boolean>. A
        // swapped pair would still compile and would silently route the wrong flag.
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
