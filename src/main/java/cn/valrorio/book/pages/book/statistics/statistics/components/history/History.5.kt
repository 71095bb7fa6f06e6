package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsAmountItem
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

private fun openMinPriceKeyboard(
    keyboardController: KeyboardCustomController,
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
) {
    // The trailing flag is true here and false in openMaxPriceKeyboard; it is the only difference
    // between the two helpers.
    openPriceKeyboard(
        keyboardController,
        paramsState,
        scope,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        true,
    )
}

private fun openMaxPriceKeyboard(
    keyboardController: KeyboardCustomController,
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
) {
    openPriceKeyboard(
        keyboardController,
        paramsState,
        scope,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        false,
    )
}

private fun openGetcarPersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // The current getcar selection is read from the params once, when the picker opens; only the
    // callback writes the new list back.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择收车人",
        "getcar",
        queryParamsOf(paramsState).getcarPersons,
        loadAmounts,
    ) { result -> applyGetcarPersons(paramsState, result) }
}

private fun applyGetcarPersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    // All field changes go through one editParams call, so the filter list and page index are
    // updated together.
    editParams(paramsState) {
        it.getcarPersons = result
        // Any change to the filter makes pages already loaded stale, so paging restarts at page 1
        // instead of going on from the old index.
        it.pageIndex = 1
    }
}

private fun openSalePersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // Same flow as the getcar picker, but with its own title and key, and the result goes only to
    // salePersons.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择销售人",
        "sale",
        queryParamsOf(paramsState).salePersons,
        loadAmounts,
    ) { result -> applySalePersons(paramsState, result) }
}

private fun applySalePersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    editParams(paramsState) {
        it.salePersons = result
        // Restarting at page 1 keeps results from before the sale-person filter changed from
        // mixing with results after it.
        it.pageIndex = 1
    }
}

private fun openPayPersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // The result is applied through applyPayPersons, which also empties the payee filter.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择付款人",
        "pay",
        queryParamsOf(paramsState).payPersons,
        loadAmounts,
    ) { result -> applyPayPersons(paramsState, result) }
}

// Pay and payee filters exclude each other: choosing one clears the other.
private fun applyPayPersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    editParams(paramsState) {
        it.payPersons = result
        it.payeePersons = emptyList()
        it.pageIndex = 1
    }
}

private fun openPayeePersonPicker(
    paramsState: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    bookId: Long,
    dataSource: SmoothPagedListDataSource<Bill>,
    amountItemsState: MutableState<*>,
    pickerVisibleState: MutableState<*>,
    pickerTitleState: MutableState<*>,
    editingIndexState: MutableIntState,
    pickerTypeState: MutableState<*>,
    selectedPersonsState: MutableState<*>,
    keyboardVisibleState: MutableState<*>,
    loadingState: MutableState<*>,
    personNameMap: Map<*, *>,
    summaryState: State<*>,
    loadAmounts: suspend () -> Any?,
) {
    // The result is applied through applyPayeePersons, which also empties the pay filter.
    openPersonPicker(
        scope,
        bookId,
        dataSource,
        amountItemsState,
        pickerVisibleState,
        pickerTitleState,
        editingIndexState,
        paramsState,
        pickerTypeState,
        selectedPersonsState,
        keyboardVisibleState,
        loadingState,
        personNameMap,
        summaryState,
        "选择收款人",
        "payee",
        queryParamsOf(paramsState).payeePersons,
        loadAmounts,
    ) { result -> applyPayeePersons(paramsState, result) }
}

private fun applyPayeePersons(paramsState: MutableState<HistoryQueryParams>, result: List<*>) {
    editParams(paramsState) {
        it.payeePersons = result
        // This mirrors applyPayPersons: a payee selection empties the pay filter, so the two are
        // never both set by these pickers.
        it.payPersons = emptyList()
        it.pageIndex = 1
    }
}

/**
 * The label depends on the pay filter at call time, so it changes when the pay selection changes.
 */
private fun payAmountName(paramsState: MutableState<HistoryQueryParams>, item: StatisticsAmountItem): String =
    item.resolvePersonAmountName(queryParamsOf(paramsState).payPersons)

/**
 * Like payAmountName, but resolved against the payee filter.
 */
private fun payeeAmountName(paramsState: MutableState<HistoryQueryParams>, item: StatisticsAmountItem): String =
    item.resolvePersonAmountName(queryParamsOf(paramsState).payeePersons)

private fun showStatisticsTip() {
    // Listeners match on this exact event name; the payload is always empty.
    EventUtil.fire("statistics-showTip", emptyMap())
}

private fun toggleExpanded(expandedState: MutableState<Boolean>) {
    // The new value is read and negated right here, so two quick toggles cancel each other out.
    setExpanded(expandedState, !isExpanded(expandedState))
}

@Composable
private fun LazyItemScope.HistoryListPlaceholder(loadingState: MutableState<Boolean>) {
    // The loading indicator takes priority, so an empty list during a load shows loading, not the
    // empty state.
    if (isLoading(loadingState)) {
        HistoryLoadingState()
    } else {
        HistoryEmptyState()
    }
}

/**
 * Every bill returns the same constant, so all bill rows share one content type and the lazy list
 * can reuse their compositions for one another.
 */
private fun historyBillContentType(bill: Bill): Any = "statistics_history_bill"

private fun LazyListScope.historyBottomSpacer(height: Dp) {
    // This is a separate list item, so it counts after the bill rows in item indices.
    item {
        Spacer(Modifier.height(height))
    }
}
