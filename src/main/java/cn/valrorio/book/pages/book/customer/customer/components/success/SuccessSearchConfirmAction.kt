/*
 * Turns a search confirmation into a no-argument callback. The constructor gathers the search
 * inputs (selected filters, keyword and query parameters), a coroutine scope and the list and
 * reload state, and invoke passes all of them to onSearchConfirm. Because the class implements
 * Function0<Unit>, an instance can be given anywhere a () -> Unit is expected.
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

import kotlinx.coroutines.CoroutineScope

/**
 * The holders are passed rather than their values, so onSearchConfirm sees the filters, keyword
 * and parameters as they stand when the callback fires, not when this object was built.
 */
class SuccessSearchConfirmAction(
    private val listUiState: CustomerListUiState,
    private val scope: CoroutineScope,
    private val selectedList: MutableState<List<SuccessSelectedFilterItem>>,
    private val param: MutableState<SuccessParam>,
    private val keyword: MutableState<String>,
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
    private val logger: Logger,
    private val showStatistics: Boolean,
    private val bindMode: Boolean,
    private val smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    private val tipMode: Boolean,
    private val firstLoading: MutableState<Boolean>,
    private val soldData: MutableState<CustomerSuccessStatisticsData>,
    private val errIndex: MutableIntState
) : Function0<Unit> {
    /**
     * This override does not suspend, so onSearchConfirm runs as an ordinary call. The scope
     * passed along is the only coroutine context this class gives it.
     */
    override fun invoke() {
        // The argument order differs from the reload wrappers: listUiState and scope come first,
        // and logger follows loadingMore. Lists cannot be copied between them unchanged, and
        // swapped Boolean holders of the same type would still compile.
        onSearchConfirm(
            listUiState,
            scope,
            selectedList,
            param,
            keyword,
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
            logger,
            showStatistics,
            bindMode,
            smoothList,
            tipMode,
            firstLoading,
            soldData,
            errIndex
        )
    }
}
