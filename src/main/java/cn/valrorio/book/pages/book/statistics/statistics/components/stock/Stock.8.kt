package cn.valrorio.book.pages.book.statistics.statistics.components.stock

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
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsAmountItem
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

/**
 * Field index 0 selects the start date in the shared picker, and the end-date variant passes 1.
 */
private fun openStockStartDatePicker(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 0)

private fun openStockEndDatePicker(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 1)

/**
 * This behaves the same as openStockStartDatePicker, with the same arguments and field index 0.
 */
private fun openStockStartDatePickerAlt(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 0)

/**
 * This behaves the same as openStockEndDatePicker, with the same arguments and field index 1.
 */
private fun openStockEndDatePickerAlt(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 1)

/**
 * The trailing true marks the price field, and openStockExpectKeyboard passes false. Both write
 * into the same expectPrice, expectPriceValue and expectPriceLabel states.
 */
private fun openStockPriceKeyboard(
    keyboardController: KeyboardCustomController,
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    datasource: SmoothPagedListDataSource<Bill>,
    expectPrice: MutableState<String>,
    expectPriceValue: MutableState<String>,
    expectPriceLabel: MutableState<String>,
    pickedPriceField: MutableIntState,
    isEditPrice: MutableState<Boolean>,
    priceKeyboardState: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    autoReLoad: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenPriceKeyboard(keyboardController, params, mainScope, datasource, expectPrice, expectPriceValue, expectPriceLabel, pickedPriceField, isEditPrice, priceKeyboardState, hasError, autoReLoad, true)

private fun openStockExpectKeyboard(
    keyboardController: KeyboardCustomController,
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    datasource: SmoothPagedListDataSource<Bill>,
    expectPrice: MutableState<String>,
    expectPriceValue: MutableState<String>,
    expectPriceLabel: MutableState<String>,
    pickedExpectField: MutableIntState,
    isEditExpect: MutableState<Boolean>,
    expectKeyboardState: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    autoReLoad: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenPriceKeyboard(keyboardController, params, mainScope, datasource, expectPrice, expectPriceValue, expectPriceLabel, pickedExpectField, isEditExpect, expectKeyboardState, hasError, autoReLoad, false)

/**
 * params.value.getcarPersons is read once when the picker opens and seeds its current selection.
 * The callback then replaces the whole list rather than merging into it.
 */
private fun openStockGetcarPersonPicker(
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    ownerId: Long,
    datasource: SmoothPagedListDataSource<Bill>,
    getcarName: MutableState<String>,
    getcarPersonName: MutableState<String>,
    getcarPersonLabel: MutableState<String>,
    pickedGetcarField: MutableIntState,
    showPersonNamePopup: MutableState<Boolean>,
    key: MutableState<String>,
    loading: MutableState<Boolean>,
    listHeight: MutableState<Int>,
    map: Map<String, String>,
    scrollState: State<Int>,
) = cashbookStatisticsStockPanelOpenPersonPicker(mainScope, ownerId, datasource, getcarName, getcarPersonName, getcarPersonLabel, pickedGetcarField, params, showPersonNamePopup, key, loading, listHeight, map, scrollState, "选择收车人", "getcar", params.value.getcarPersons, stockPanelGetcarFilter()) { result ->
    cashbookStatisticsStockPanelEditParams(params) {
        // The picked list overwrites the previous get-car filter, and an empty result clears it.
        it.getcarPersons = result
        // A changed filter restarts paging at page 1, so rows from an old page index are not mixed
        // with the new filter.
        it.pageIndex = 1
    }
}

private fun openStockPayPersonPicker(
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    ownerId: Long,
    datasource: SmoothPagedListDataSource<Bill>,
    payName: MutableState<String>,
    payPersonName: MutableState<String>,
    payPersonLabel: MutableState<String>,
    pickedPayField: MutableIntState,
    showPersonNamePopup: MutableState<Boolean>,
    key: MutableState<String>,
    loading: MutableState<Boolean>,
    listHeight: MutableState<Int>,
    map: Map<String, String>,
    scrollState: State<Int>,
) = cashbookStatisticsStockPanelOpenPersonPicker(mainScope, ownerId, datasource, payName, payPersonName, payPersonLabel, pickedPayField, params, showPersonNamePopup, key, loading, listHeight, map, scrollState, "选择付款人", "pay", params.value.payPersons, stockPanelPayFilter()) { result ->
    cashbookStatisticsStockPanelEditParams(params) {
        it.payPersons = result
        // Payer and payee filters exclude each other.
        it.payeePersons = emptyList()
        // Paging restarts at page 1 because both person filters may have changed.
        it.pageIndex = 1
    }
}

private fun openStockPayeePersonPicker(
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    ownerId: Long,
    datasource: SmoothPagedListDataSource<Bill>,
    payeeName: MutableState<String>,
    payeePersonName: MutableState<String>,
    payeePersonLabel: MutableState<String>,
    pickedReceiverField: MutableIntState,
    showPersonNamePopup: MutableState<Boolean>,
    key: MutableState<String>,
    loading: MutableState<Boolean>,
    listHeight: MutableState<Int>,
    map: Map<String, String>,
    scrollState: State<Int>,
) = cashbookStatisticsStockPanelOpenPersonPicker(mainScope, ownerId, datasource, payeeName, payeePersonName, payeePersonLabel, pickedReceiverField, params, showPersonNamePopup, key, loading, listHeight, map, scrollState, "选择收款人", "payee", params.value.payeePersons, stockPanelPayeeFilter()) { result ->
    cashbookStatisticsStockPanelEditParams(params) {
        it.payeePersons = result
        // Payer and payee filters exclude each other.
        it.payPersons = emptyList()
        // Paging restarts at page 1 because both person filters may have changed.
        it.pageIndex = 1
    }
}

/**
 * The name is resolved against the payer list in params at call time, so it follows the latest
 * selection.
 */
private fun stockPayAmountName(params: MutableState<StockStatQueryParams>, it: StatisticsAmountItem): String = it.resolvePersonAmountName(params.value.payPersons)

/**
 * The name is resolved against the payee list in params at call time, so it follows the latest
 * selection.
 */
private fun stockPayeeAmountName(params: MutableState<StockStatQueryParams>, it: StatisticsAmountItem): String = it.resolvePersonAmountName(params.value.payeePersons)

private fun fireStockShowTip() {
    // Listeners match on this exact event name, and the event carries no payload.
    EventUtil.fire("statistics-showTip", emptyMap())
}

private fun toggleStockShowMore(showMore: MutableState<Boolean>) {
    showMore.value = !showMore.value
}

/**
 * This adds one trailing item of the given height after all rows, so the list can scroll that far
 * past its last row.
 */
private fun stockPanelListFooter(height: Dp, listScope: LazyListScope) {
    listScope.item {
        Spacer(Modifier.height(height))
    }
}

@Composable
private fun StockFallbackContent(enablePull: MutableState<Boolean>, itemScope: LazyItemScope) {
    // While pulling is enabled, an empty list shows the loading state instead of the empty state.
    if (enablePull.value) {
        StockLoadingState()
    } else {
        StockEmptyState()
    }
}

// Every bill row shares one content type.
private fun stockBillContentType(item: Bill): Any = "statistics_stock_bill"
