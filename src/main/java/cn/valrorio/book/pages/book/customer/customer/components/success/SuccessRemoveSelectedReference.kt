/*
 * Wraps the top-level onRemoveSelected function as an (Int) -> Unit value, so it can be handed to
 * any component that reports an index. All the state it forwards is kept by reference, including
 * the selected filter list, the request parameter and the list-loading holders. onRemoveSelected
 * therefore operates on the live instances shared with the rest of the screen. invoke itself is
 * not a suspend function, and the captured coroutine scope is passed on with the holders.
 * showStatistics, bindMode and tipMode are copied when the object is built, so later changes to
 * them are not seen.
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

// Callback that removes the selected filter item at the given index.
internal class SuccessRemoveSelectedReference(
    private val listUiState: CustomerListUiState,
    private val scope: CoroutineScope,
    private val selectedList: MutableState<List<SuccessSelectedFilterItem>>,
    private val param: MutableState<SuccessParam>,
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
    private val errIndex: MutableIntState,
) : (Int) -> Unit {
    /**
     * The index is passed through unchanged and is not range-checked here; what happens for an
     * index outside selectedList is decided by onRemoveSelected.
     */
    override fun invoke(index: Int) {
        // Every stored field is forwarded by name together with index, so adding a parameter to
        // onRemoveSelected means adding a matching constructor field here.
        onRemoveSelected(
            listUiState = listUiState,
            scope = scope,
            selectedList = selectedList,
            param = param,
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
            logger = logger,
            showStatistics = showStatistics,
            bindMode = bindMode,
            smoothList = smoothList,
            tipMode = tipMode,
            firstLoading = firstLoading,
            soldData = soldData,
            errIndex = errIndex,
            index = index,
        )
    }
}
