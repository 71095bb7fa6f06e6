package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callback for account events; an event already handled under the same key is skipped
fun InvestmentPageContentAccountEventCallback(
    lastEventState: MutableState<InvestmentEventTimeState>,
    coroutineScope: CoroutineScope,
    dataSource: SmoothPagedListDataSource,
    logger: Logger,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    multiSelectState: MutableState<Boolean>,
    selectedCountState: MutableState<Int>,
    totalCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    selectedIdsState: MutableState<List<Int>>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>,
    searchToolbarVisibleState: MutableState<Boolean>,
    dateKeyState: MutableIntState,
    dateLabelState: MutableState<String>,
    customStartState: MutableState<String>,
    customEndState: MutableState<String>,
    paymentStartState: MutableState<String>,
    recordStartState: MutableState<String>,
    pickerDateState: MutableState<String>
) = { event: Any ->
    if (!shouldSkipDuplicatedEvent(lastEventState, "account")) {
        // The lambda runs this only when the event is not a repeat under the "account" key, and
        // always returns Unit whatever the event was.
        handleAccountEvent(
            coroutineScope,
            dataSource,
            logger,
            bookState,
            accountState,
            currentPageState,
            pageSizeState,
            searchTextState,
            minAmountTextState,
            maxAmountTextState,
            sortAscendingState,
            multiSelectState,
            selectedCountState,
            totalCountState,
            allSelectedState,
            actionResultState,
            selectedIdsState,
            rowMenuExpandedIdState,
            returnStateKeyState,
            filterRestoredState,
            searchToolbarVisibleState,
            dateKeyState,
            dateLabelState,
            customStartState,
            customEndState,
            paymentStartState,
            recordStartState,
            pickerDateState,
            event
        )
    }
    Unit
}

/**
 * Clears both saved stores for this page, resets the text and sort filters, then asks for an
 * initial locate. The filter store key comes from the current book and account, so call this
 * before either state changes, or the wrong scope's entry is removed.
 */
internal fun resetAllFilters(
    returnStateKey: String,
    requestInitialLocate: () -> Unit,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<String>
) {
    // The saved return state goes first so it cannot bring the old filters back when the page is
    // located again.
    PageReturnStateStore.remove(returnStateKey)
    // Only the entry for the current book and account scope is dropped. Other scopes keep their
    // saved filters.
    InvestmentFilterStateStore.remove(currentFilterScopeKey(bookState, accountState))
    clearCallbacks(searchTextState, minAmountTextState, maxAmountTextState, sortAscendingState)
    // Runs last so the locate sees the stores already removed and the filters already cleared.
    requestInitialLocate()
}

internal fun handleRefreshClick(
    coroutineScope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    refreshIcon: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource,
    logger: Logger,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedIdsState: MutableState<List<Int>>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    dateKeyState: MutableIntState,
    filterRestoredState: MutableState<Boolean>,
    searchToolbarVisibleState: MutableState<Boolean>,
    customStartState: MutableState<String>,
    customEndState: MutableState<String>
) {
    // A tap while a refresh is running launches nothing and only turns the icon off, so taps never
    // start overlapping refreshes. This function only reads isRefreshing and never sets it.
    if (isRefreshing.value) {
        refreshIcon.value = false
        return
    }
    // The icon turns on before the coroutine is launched, so it shows at once rather than when the
    // refresh body first runs.
    refreshIcon.value = true
    coroutineScope.launch {
        refreshInvestmentPage(
            dataSource,
            logger,
            isRefreshing,
            refreshIcon,
            currentPageState,
            pageSizeState,
            searchTextState,
            minAmountTextState,
            maxAmountTextState,
            sortAscendingState,
            totalCountState,
            multiSelectState,
            selectedIdsState,
            selectedCountState,
            allSelectedState,
            actionResultState,
            bookState,
            accountState,
            rowMenuExpandedIdState,
            returnStateKeyState,
            dateKeyState,
            filterRestoredState,
            searchToolbarVisibleState,
            customStartState,
            customEndState
        )
    }
}

internal fun onDateLabelClick(
    coroutineScope: CoroutineScope,
    dateLabelState: MutableState<String>,
    dataSource: SmoothPagedListDataSource,
    logger: Logger,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedIdsState: MutableState<List<Int>>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>,
    dateKeyState: MutableIntState,
    searchToolbarVisibleState: MutableState<Boolean>,
    customStartState: MutableState<String>,
    customEndState: MutableState<String>,
    paymentStartState: MutableState<String>
) {
    // Switches the label between the two date kinds. Any value other than "记账日期", including an
    // empty one, becomes "记账日期". The label changes before the launch, so reloadDateLabel reads the
    // new label from dateLabelState.
    dateLabelState.value = if (dateLabelState.value == "记账日期") "收付款日期" else "记账日期"
    coroutineScope.launch {
        reloadDateLabel(
            dataSource,
            logger,
            bookState,
            accountState,
            currentPageState,
            pageSizeState,
            searchTextState,
            minAmountTextState,
            maxAmountTextState,
            dateLabelState,
            sortAscendingState,
            totalCountState,
            multiSelectState,
            selectedIdsState,
            selectedCountState,
            allSelectedState,
            actionResultState,
            rowMenuExpandedIdState,
            returnStateKeyState,
            filterRestoredState,
            dateKeyState,
            searchToolbarVisibleState,
            customStartState,
            customEndState,
            paymentStartState
        )
    }
}

/**
 * Opens the shared picker for the payment start date. It differs from the record picker only in
 * passing paymentStartState and true as the last argument.
 */
internal fun handleOpenPaymentDatePicker(
    datePickerController: DatePickerController,
    pickerDateState: MutableState<String>,
    paymentStartState: MutableState<String>,
    coroutineScope: CoroutineScope,
    dateLabelState: MutableState<String>,
    dataSource: SmoothPagedListDataSource,
    logger: Logger,
    pickerDateKeyState: MutableState<String>,
    pickerDateLabelState: MutableState<String>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    dateKeyState: MutableIntState,
    selectedIdsState: MutableState<List<Int>>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>
) {
    // The trailing true selects the payment-date mode of openDatePicker.
    // handleOpenRecordDatePicker passes false, so keep the two in step if the flag's meaning
    // changes.
    openDatePicker(
        datePickerController,
        pickerDateState,
        paymentStartState,
        coroutineScope,
        dateLabelState,
        dataSource,
        logger,
        pickerDateKeyState,
        pickerDateLabelState,
        currentPageState,
        pageSizeState,
        bookState,
        accountState,
        searchTextState,
        minAmountTextState,
        maxAmountTextState,
        sortAscendingState,
        totalCountState,
        multiSelectState,
        selectedCountState,
        allSelectedState,
        actionResultState,
        dateKeyState,
        selectedIdsState,
        rowMenuExpandedIdState,
        returnStateKeyState,
        filterRestoredState,
        true
    )
}

/**
 * Opens the shared picker for the record start date. It differs from the payment picker only in
 * passing recordStartState and false as the last argument.
 */
internal fun handleOpenRecordDatePicker(
    datePickerController: DatePickerController,
    pickerDateState: MutableState<String>,
    recordStartState: MutableState<String>,
    coroutineScope: CoroutineScope,
    dateLabelState: MutableState<String>,
    dataSource: SmoothPagedListDataSource,
    logger: Logger,
    pickerDateKeyState: MutableState<String>,
    pickerDateLabelState: MutableState<String>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    dateKeyState: MutableIntState,
    selectedIdsState: MutableState<List<Int>>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>
) {
    openDatePicker(
        datePickerController,
        pickerDateState,
        recordStartState,
        coroutineScope,
        dateLabelState,
        dataSource,
        logger,
        pickerDateKeyState,
        pickerDateLabelState,
        currentPageState,
        pageSizeState,
        bookState,
        accountState,
        searchTextState,
        minAmountTextState,
        maxAmountTextState,
        sortAscendingState,
        totalCountState,
        multiSelectState,
        selectedCountState,
        allSelectedState,
        actionResultState,
        dateKeyState,
        selectedIdsState,
        rowMenuExpandedIdState,
        returnStateKeyState,
        filterRestoredState,
        false
    )
}

/**
 * animateScrollToItem is a suspend call, so it is launched in the scope and the caller returns
 * before the scroll ends. Index 0 is the first item of the list.
 */
internal fun scrollToTop(coroutineScope: CoroutineScope, listState: LazyListState) {
    coroutineScope.launch { listState.animateScrollToItem(0) }
}
