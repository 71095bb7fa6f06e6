package cn.valrorio.book.pages.book.statistics.statistics.components.sold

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
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsAmountItem
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

/**
 * Fields A and C both pass 0 as the final argument, and B and D both pass 1. Apart from that
 * value, all four make the same call.
 */
private fun onDatePickFieldA(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 0)
}

private fun onDatePickFieldB(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 1)
}

private fun onDatePickFieldC(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 0)
}

private fun onDatePickFieldD(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 1)
}

/**
 * A passes true and B passes false. That flag is the only thing that differs between the two price
 * keyboard entry points.
 */
private fun onPriceKeyboardOpenA(
    controller: KeyboardCustomController,
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    listSource: SmoothPagedListDataSource<Bill>,
    priceStateA: MutableState<String>,
    priceStateB: MutableState<String>,
    priceStateC: MutableState<String>,
    indexState: MutableIntState,
    priceStateD: MutableState<String>,
    priceStateE: MutableState<String>,
    priceStateF: MutableState<String>,
    priceStateG: MutableState<String>
) {
    openPriceKeyboard(
        controller, paramsState, scope, listSource,
        priceStateA, priceStateB, priceStateC, indexState, priceStateD, priceStateE, priceStateF, priceStateG,
        true
    )
}

private fun onPriceKeyboardOpenB(
    controller: KeyboardCustomController,
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    listSource: SmoothPagedListDataSource<Bill>,
    priceStateA: MutableState<String>,
    priceStateB: MutableState<String>,
    priceStateC: MutableState<String>,
    indexState: MutableIntState,
    priceStateD: MutableState<String>,
    priceStateE: MutableState<String>,
    priceStateF: MutableState<String>,
    priceStateG: MutableState<String>
) {
    openPriceKeyboard(
        controller, paramsState, scope, listSource,
        priceStateA, priceStateB, priceStateC, indexState, priceStateD, priceStateE, priceStateF, priceStateG,
        false
    )
}

private fun onGetcarPersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    // The getcar and pay pickers load candidates with costPersonsLoader, while the sale and payee
    // pickers use serviceMenLoader. Keep this pairing when adding a picker.
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择收车人",
        "getcar",
        currentQueryParams(paramsState).getcarPersons,
        costPersonsLoader()
    ) {
        // The picked list replaces the whole getcar filter; it is not merged with the old one. An
        // empty list clears the filter.
        onGetcarPersonsPicked(paramsState, it)
    }
}

private fun onGetcarPersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params ->
        applyGetcarPersons(
            list = list,
            params = params,
        )
    }
}

/**
 * This mutates the params it is given. It is meant to run inside editParams, which applies the
 * change to paramsState.
 */
private fun applyGetcarPersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    params.getcarPersons = list
    // Changing a filter restarts paging at page 1. Otherwise a page index from the earlier result
    // set would be carried into a query whose results may be shorter.
    params.pageIndex = 1
}

private fun onSalePersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择销售人",
        "sale",
        currentQueryParams(paramsState).salePersons,
        serviceMenLoader()
    ) {
        // Like the getcar callback, this replaces the sale filter and restarts paging.
        onSalePersonsPicked(paramsState, it)
    }
}

private fun onSalePersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params -> applySalePersons(list, params) }
}

private fun applySalePersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    // Unlike the payer and payee filters, the sale filter leaves the other person filters
    // untouched.
    params.salePersons = list
    params.pageIndex = 1
}

private fun onPayPersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择付款人",
        "pay",
        currentQueryParams(paramsState).payPersons,
        costPersonsLoader()
    ) {
        onPayPersonsPicked(paramsState, it)
    }
}

private fun onPayPersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params -> applyPayPersons(list, params) }
}

// Payer and payee filters exclude each other: choosing one clears the other.
private fun applyPayPersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    params.payPersons = list
    params.payeePersons = emptyList()
    params.pageIndex = 1
}

private fun onPayeePersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择收款人",
        "payee",
        currentQueryParams(paramsState).payeePersons,
        serviceMenLoader()
    ) {
        onPayeePersonsPicked(paramsState, it)
    }
}

private fun onPayeePersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params -> applyPayeePersons(list, params) }
}

/**
 * This mirrors applyPayPersons. Setting payees clears payers, so at most one of the two lists is
 * non-empty after either setter runs.
 */
private fun applyPayeePersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    params.payeePersons = list
    params.payPersons = emptyList()
    params.pageIndex = 1
}

private fun payPersonAmountName(
    paramsState: MutableState<SoldStatQueryParams>,
    it: StatisticsAmountItem
): String {
    // The label is resolved against the payer filter only. Because payer and payee filters exclude
    // each other, at most one of these two helpers sees a non-empty list.
    return it.resolvePersonAmountName(currentQueryParams(paramsState).payPersons)
}

private fun payeePersonAmountName(
    paramsState: MutableState<SoldStatQueryParams>,
    it: StatisticsAmountItem
): String {
    return it.resolvePersonAmountName(currentQueryParams(paramsState).payeePersons)
}

private fun showStatisticsTip() {
    // This fires with an empty payload. Any handler registered for "statistics-showTip" must not
    // expect data in the map.
    EventUtil.fire<Map<String, Any?>>(
        "statistics-showTip",
        emptyMap()
    )
}

private fun toggleFlag(state: MutableState<Boolean>) {
    // This reads the current value before writing its negation. Two quick calls made before
    // recomposition still flip twice, because each call reads the stored value directly.
    writeFlag(state, !readFlag(state))
}

// Placeholder for an empty list: loading indicator while loading, empty state otherwise.
@Composable
private fun LazyItemScope.soldListStatus(state: MutableState<Boolean>) {
    if (readLoadingFlag(state)) {
        SoldLoadingState()
    } else {
        SoldEmptyState()
    }
}

private fun soldItemKey(it: Bill): Any {
    return "statistics_sold_bill"
}

/**
 * The spacer is added as its own keyless list item, so it takes up an item slot in the LazyList.
 */
private fun LazyListScope.addSpacerItem(height: Dp) {
    item {
        Spacer(Modifier.height(height))
    }
}
