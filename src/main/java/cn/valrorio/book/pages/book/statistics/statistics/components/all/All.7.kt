package cn.valrorio.book.pages.book.statistics.statistics.components.all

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
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsAmountItem
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

// Click handlers, person-picker callbacks, amount-name resolvers and list
// items of the statistics "all" panel.

private fun openStartDatePicker(
  queryParams: MutableState<AllQueryParams>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  pickerField: MutableIntState,
  showPicker: MutableState<Boolean>
) = openDatePickerBothByField(queryParams, startDate, endDate, pickerField, showPicker, 0)
/**
 * Field index 1 marks the end date; the start-date opener passes 0 to the same shared routine.
 */
private fun openEndDatePicker(
  queryParams: MutableState<AllQueryParams>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  pickerField: MutableIntState,
  showPicker: MutableState<Boolean>
) = openDatePickerBothByField(queryParams, startDate, endDate, pickerField, showPicker, 1)
/**
 * The trailing true selects the lower bound of the price range; the upper-bound opener passes
 * false.
 */
private fun openLowerPriceKeyboard(
  keyboardController: KeyboardCustomController,
  queryParams: MutableState<AllQueryParams>,
  scope: CoroutineScope,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>
) = openPriceKeyboard(keyboardController, queryParams, scope, listDatasource, selectedBook, editingBook, selectedBill, selectedBillIndex, isCategoryModalVisible, systemCategories, pendingCardAction, statisticsModalVisible, true)
/**
 * Same keyboard as the lower bound, with false so the entry goes to the upper price limit.
 */
private fun openUpperPriceKeyboard(
  keyboardController: KeyboardCustomController,
  queryParams: MutableState<AllQueryParams>,
  scope: CoroutineScope,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>
) = openPriceKeyboard(keyboardController, queryParams, scope, listDatasource, selectedBook, editingBook, selectedBill, selectedBillIndex, isCategoryModalVisible, systemCategories, pendingCardAction, statisticsModalVisible, false)
/**
 * The "getcar" tag, the current selection and the matching filter tie this picker to
 * getcarPersons; other person pickers differ only in these arguments and in what the callback
 * writes.
 */
private fun openGetcarPicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择收车人",
  "getcar",
  currentParams(queryParams).getcarPersons,
  getcarPersonFilter()
) { result ->
  editParams(queryParams) {
    it.getcarPersons = result
    // A changed filter restarts paging at the first page, so results are not requested from an
    // offset that only made sense for the old filter.
    it.pageIndex = 1
  }
}
private fun openSalePicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择销售人",
  "sale",
  currentParams(queryParams).salePersons,
  salePersonFilter()
) { result ->
  editParams(queryParams) {
    it.salePersons = result
    // Paging restarts at page one for the same reason as the other person filters.
    it.pageIndex = 1
  }
}
private fun openPayPicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择付款人",
  "pay",
  currentParams(queryParams).payPersons,
  payPersonFilter()
) { result ->
  editParams(queryParams) {
    it.payPersons = result
    // Pay and payee filters exclude each other, so choosing payers clears any payee selection
    // before the query runs again.
    it.payeePersons = emptyList()
    // The reset comes after both lists are set, so the next load uses the new payer filter from
    // its first page.
    it.pageIndex = 1
  }
}
private fun openPayeePicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择收款人",
  "payee",
  currentParams(queryParams).payeePersons,
  payeePersonFilter()
) { result ->
  editParams(queryParams) {
    it.payeePersons = result
    // This mirrors the pay picker: choosing payees drops the payer filter, so at most one of the
    // two lists is ever non-empty after a pick.
    it.payPersons = emptyList()
    // The reset comes after both lists are set, so the next load uses the new payee filter from
    // its first page.
    it.pageIndex = 1
  }
}
/**
 * Names are resolved against the payer selection, so the label follows whichever payers are
 * currently filtered.
 */
private fun payAmountName(params: MutableState<AllQueryParams>, item: StatisticsAmountItem): String {
  return resolvePersonAmountName(item, currentParams(params).payPersons)
}

/**
 * Names are resolved against the payee selection, which the pay picker empties when payers are
 * chosen.
 */
private fun payeeAmountName(params: MutableState<AllQueryParams>, item: StatisticsAmountItem): String {
  return resolvePersonAmountName(item, currentParams(params).payeePersons)
}

private fun showTip() {
  // The event carries no payload; listeners react only to the event name.
  EventUtil.fire("statistics-showTip", emptyMap())
}

private fun toggleExpanded(expandedState: MutableState<Boolean>) {
  setExpanded(expandedState, !isExpanded(expandedState))
}

@Composable
private fun LazyItemScope.emptyOrLoadingItem(loadingState: MutableState<Boolean>) {
  // One slot serves both cases: the loading view while a fetch is running, the empty view once it
  // has finished with nothing to show.
  if (isLoading(loadingState)) {
    AllLoadingState()
  } else {
    AllEmptyState()
  }
}

private fun billKey(it: Bill): Any {
  return "statistics_all_bill"
}

/**
 * Adds exactly one list item, so each call counts as its own entry in the lazy list.
 */
private fun LazyListScope.spacerItem(height: Dp) {
  item {
    Spacer(modifier = Modifier.height(height))
  }
}
