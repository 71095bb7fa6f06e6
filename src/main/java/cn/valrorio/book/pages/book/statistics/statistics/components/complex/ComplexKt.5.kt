package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsAmountItem
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

/**
 * The start and end variants share one picker routine and differ only in the field index passed.
 */
private fun openStartDatePicker(
    params: MutableState<ComplexQueryParams>,
    dp1: MutableState<Any?>,
    dp3: MutableState<Any?>,
    dp5: MutableState<Any?>,
    dateMode: MutableIntState,
    dateInput: MutableState<Any?>,
) {
    // 0 selects the start field
    openDatePickerBothByField(
        params, dp1, dp3, dp5, dateMode, dateInput,
        0
    )
}

private fun openEndDatePicker(
    params: MutableState<ComplexQueryParams>,
    dp1: MutableState<Any?>,
    dp3: MutableState<Any?>,
    dp5: MutableState<Any?>,
    dateMode: MutableIntState,
    dateInput: MutableState<Any?>,
) {
    // 1 selects the end field
    openDatePickerBothByField(
        params, dp1, dp3, dp5, dateMode, dateInput,
        1
    )
}

/**
 * The four person pickers share one shape and differ only in title, person type and which params
 * field the result lands in.
 */
private fun selectGetcarPersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill, BillItem>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    // The result callback replaces the whole getcar list rather than merging into it; the current
    // selection is passed in so the picker opens with it pre-selected.
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择收车人",
        personType = "getcar",
        selectedPersons = currentParams(params).getcarPersons,
        loadPersons = { null }
    ) { result ->
        editParams(params, selectedTagItems) {
            // A new person filter changes the result set, so paging restarts from the first page;
            // keeping the old page index could skip early results.
            it.getcarPersons = result
            it.pageIndex = 1
        }
    }
}

private fun selectSalePersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill, BillItem>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择销售人",
        personType = "sale",
        selectedPersons = currentParams(params).salePersons,
        loadPersons = { null }
    ) { result ->
        editParams(params, selectedTagItems) {
            it.salePersons = result
            it.pageIndex = 1
        }
    }
}

private fun selectPayPersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill, BillItem>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择付款人",
        personType = "pay",
        selectedPersons = currentParams(params).payPersons,
        loadPersons = { null }
    ) { result ->
        // payer and payee filters are mutually exclusive
        editParams(params, selectedTagItems) {
            it.payPersons = result
            // Only one of the payer and payee lists can be non-empty after a pick, so only one of
            // the two amount-name resolvers below has names to match against.
            it.payeePersons = emptyList()
            it.pageIndex = 1
        }
    }
}

private fun selectPayeePersons(
    params: MutableState<ComplexQueryParams>,
    selectedTagItems: MutableState<List<ComplexSelectedTagItem>>,
    scope: CoroutineScope,
    context: Long,
    dataSource: SmoothPagedListDataSource<Bill, BillItem>,
    startDate: MutableState<Any?>,
    endDate: MutableState<Any?>,
    dateDesc: MutableState<Any?>,
    dateMode: MutableIntState,
    loading: MutableState<Any?>,
    list: MutableState<Any?>,
    selectPersons: MutableState<Any?>,
    selectSubjects: MutableState<Any?>,
    searchHolder: MutableMap<String, Any?>,
    refreshSignal: State<Any?>,
) {
    openPersonPicker(
        scope = scope,
        context = context,
        dataSource = dataSource,
        startDate = startDate,
        endDate = endDate,
        dateDesc = dateDesc,
        dateMode = dateMode,
        params = params,
        selectedTagItems = selectedTagItems,
        loading = loading,
        list = list,
        selectPersons = selectPersons,
        selectSubjects = selectSubjects,
        searchHolder = searchHolder,
        refreshSignal = refreshSignal,
        title = "选择收款人",
        personType = "payee",
        selectedPersons = currentParams(params).payeePersons,
        loadPersons = { null }
    ) { result ->
        // payer and payee filters are mutually exclusive
        editParams(params, selectedTagItems) {
            it.payeePersons = result
            // Same rule as the payer side, in reverse: picking payees empties the payer list.
            it.payPersons = emptyList()
            it.pageIndex = 1
        }
    }
}

private fun payPersonAmountName(
    params: MutableState<ComplexQueryParams>,
    item: StatStatisticsAmountItem,
): String {
    // Reads the params at call time, so the label always follows the latest payer selection.
    return item.resolvePersonAmountName(currentParams(params).payPersons)
}

private fun payeePersonAmountName(
    params: MutableState<ComplexQueryParams>,
    item: StatStatisticsAmountItem,
): String {
    // Resolves against the payee selection, which is empty whenever payers were picked last.
    return item.resolvePersonAmountName(currentParams(params).payeePersons)
}

private fun showStatisticsTip() {
    // The event carries no payload; listeners match it only by name.
    EventUtil.fire("statistics-showTip", emptyMap())
}

private fun toggleFlag(state: MutableState<Boolean>) {
    // Reads and then writes back the inverse, so two calls restore the original value.
    writeFlag(state, !readFlag(state))
}

@Composable
private fun LazyItemScope.complexEmptyOrLoadingItem(loading: MutableState<Boolean>) {
    // Loading takes priority, so an empty list during a fetch shows the loading state rather than
    // the empty state.
    if (isLoading(loading)) {
        ComplexLoadingState()
    } else {
        ComplexEmptyState()
    }
}

/**
 * Returns only two constant strings, so every daily bill shares one key and every car bill the
 * other; this groups bills by kind, not by identity.
 */
private fun dailyOrCarBillKey(item: Bill): Any {
    return if (item.isDailyItem) "statistics_complex_daily_bill" else "statistics_complex_car_bill"
}

/**
 * The divider is a list item of its own, so it takes a slot in the lazy list like any row,
 * spanning the full width at the given height.
 */
private fun LazyListScope.complexDividerItem(height: Dp) {
    item {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(colorResource(id = R.color.color_F0F0F0))
        )
    }
}
