package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the single-choice picker under the "account" key. The options are rebuilt from the current
 * account names on every call, so names loaded since the last pick show up.
 */
private fun onAccountPick(
    accountNamesState: MutableState<List<String>>,
    accountState: MutableState<InvestmentAccount>,
    labelPickerController: LabelPickerController,
    coroutineScope: CoroutineScope,
    dateState: MutableState<Long>,
    payTypeOptionsState: MutableState<List<InvestmentPayTypeOption>>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    loggerKey: Logger,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    pageCountState: MutableIntState,
    reachEndState: MutableState<Boolean>,
    bookState: MutableState<InvestmentBook>,
    billTypeState: MutableState<String>,
    keywordFilterState: MutableState<String>,
    sortOrderState: MutableState<String>,
    payTypeState: MutableState<String>,
    searchTextState: MutableState<String>,
    personsState: MutableState<List<InvestmentPerson>>,
    selectedPersonsState: MutableState<List<InvestmentPerson>>,
    selectedPersonLabelsState: MutableState<List<String>>,
    itemsState: MutableState<List<InvestmentListItem>>,
    summaryState: MutableState<InvestmentStatSummaryData>,
    totalCountState: MutableIntState,
    refreshNonceState: MutableState<Boolean>,
    selectedFilterTagsState: MutableState<List<InvestmentFilterSelectedTagItem>>,
) {
    // "全部" first, then the trimmed, non-blank account names without duplicates
    val accountOptions = buildList {
        add("全部")
        // Names are trimmed before distinct() runs, so " A" and "A" become one option. A stored
        // name equal to "全部" also merges into the first entry, which keeps "全部" first and unique.
        addAll(accountNamesOf(accountNamesState).map { it.trim() }.filter { it.isNotBlank() })
    }.distinct()
    // A blank account name is passed as "全部" so the current value always matches one of the
    // options.
    openSimplePicker(
        labelPickerController,
        coroutineScope,
        accountState,
        dateState,
        payTypeOptionsState,
        startDateState,
        endDateState,
        dataSource,
        loggerKey,
        loadingMoreState,
        refreshingState,
        pageIndexState,
        pageCountState,
        reachEndState,
        bookState,
        billTypeState,
        keywordFilterState,
        sortOrderState,
        payTypeState,
        searchTextState,
        personsState,
        selectedPersonsState,
        selectedPersonLabelsState,
        itemsState,
        summaryState,
        totalCountState,
        accountNamesState,
        refreshNonceState,
        selectedFilterTagsState,
        "account",
        accountOptions,
        accountOf(accountState).name.trim().ifBlank { "全部" },
    )
}


/**
 * Opens the single-choice picker under the "billType" key, preselecting the stored bill type as it
 * is.
 */
private fun onBillTypePick(
    includeDailyState: MutableState<Boolean>,
    billTypeState: MutableState<String>,
    labelPickerController: LabelPickerController,
    coroutineScope: CoroutineScope,
    accountState: MutableState<InvestmentAccount>,
    dateState: MutableState<Long>,
    payTypeOptionsState: MutableState<List<InvestmentPayTypeOption>>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    loggerKey: Logger,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    pageCountState: MutableIntState,
    reachEndState: MutableState<Boolean>,
    bookState: MutableState<InvestmentBook>,
    keywordFilterState: MutableState<String>,
    sortOrderState: MutableState<String>,
    payTypeState: MutableState<String>,
    searchTextState: MutableState<String>,
    personsState: MutableState<List<InvestmentPerson>>,
    selectedPersonsState: MutableState<List<InvestmentPerson>>,
    selectedPersonLabelsState: MutableState<List<String>>,
    itemsState: MutableState<List<InvestmentListItem>>,
    summaryState: MutableState<InvestmentStatSummaryData>,
    totalCountState: MutableIntState,
    accountNamesState: MutableState<List<String>>,
    refreshNonceState: MutableState<Boolean>,
    selectedFilterTagsState: MutableState<List<InvestmentFilterSelectedTagItem>>,
) {
    // The option order is fixed. "日常记账" is offered only while includeDaily is true, so a stored
    // "日常记账" may not match any option when that flag is off.
    val options = buildList {
        add("全部记账")
        add("车辆记账")
        if (includeDailyOf(includeDailyState)) add("日常记账")
    }
    openSimplePicker(
        labelPickerController,
        coroutineScope,
        accountState,
        dateState,
        payTypeOptionsState,
        startDateState,
        endDateState,
        dataSource,
        loggerKey,
        loadingMoreState,
        refreshingState,
        pageIndexState,
        pageCountState,
        reachEndState,
        bookState,
        billTypeState,
        keywordFilterState,
        sortOrderState,
        payTypeState,
        searchTextState,
        personsState,
        selectedPersonsState,
        selectedPersonLabelsState,
        itemsState,
        summaryState,
        totalCountState,
        accountNamesState,
        refreshNonceState,
        selectedFilterTagsState,
        "billType",
        options,
        billTypeOf(billTypeState),
    )
}


// Opens the contact picker page; when the picked persons change, the selection tags
// are rebuilt and the list is reloaded.
private fun onPersonPick(
    activePersonRequestIdState: MutableState<String>,
    coroutineScope: CoroutineScope,
    personsState: MutableState<List<InvestmentPerson>>,
    selectedPersonsState: MutableState<List<InvestmentPerson>>,
    selectedPersonLabelsState: MutableState<List<String>>,
    keywordFilterState: MutableState<String>,
    selectedFilterTagsState: MutableState<List<InvestmentFilterSelectedTagItem>>,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    loggerKey: Logger,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageIndexState: MutableIntState,
    pageCountState: MutableIntState,
    reachEndState: MutableState<Boolean>,
    bookState: MutableState<InvestmentBook>,
    billTypeState: MutableState<String>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    sortOrderState: MutableState<String>,
    accountState: MutableState<InvestmentAccount>,
    dateState: MutableState<Long>,
    itemsState: MutableState<List<InvestmentListItem>>,
    summaryState: MutableState<InvestmentStatSummaryData>,
    totalCountState: MutableIntState,
    accountNamesState: MutableState<List<String>>,
    payTypeOptionsState: MutableState<List<InvestmentPayTypeOption>>,
    refreshNonceState: MutableState<Boolean>,
    contactRoute: String,
    listState: LazyListState,
    searchTextState: MutableState<String>,
    payTypeState: MutableState<String>,
    includeDailyState: MutableState<Boolean>,
    contactKey: State<(String, Map<String, Any?>) -> Unit>,
) {

    // The callback is registered under "persons" with the previously active request id. It runs
    // when the contact page reports back.
    val handler = registerCallback(
        bookState,
        accountState,
        callbackIdOf(activePersonRequestIdState),
        "persons",
        { result ->
            val sorted2 = toPersonList(result)
            // List equality compares the persons element by element in order. An unchanged
            // selection returns here, which skips rebuilding the tags and starting a reload.
            if (sorted2 == personsOf(personsState)) return@registerCallback
            // The new persons are stored before the selected list and tags are rebuilt, because
            // the rebuild reads them from personsState.
            setPersons(personsState, sorted2)
            rebuildSelectedList(personsState, selectedPersonsState, selectedPersonLabelsState, keywordFilterState, selectedFilterTagsState)
            // The reload is launched only after the state above has been updated, so the fetch
            // uses the new persons and filter tags.
            coroutineScope.launch(block = investmentPersonPickCallback(
                dataSource,
                loggerKey,
                loadingMoreState,
                refreshingState,
                pageIndexState,
                pageCountState,
                reachEndState,
                bookState,
                billTypeState,
                startDateState,
                endDateState,
                sortOrderState,
                accountState,
                dateState,
                keywordFilterState,
                personsState,
                selectedPersonsState,
                selectedPersonLabelsState,
                itemsState,
                summaryState,
                totalCountState,
                accountNamesState,
                payTypeOptionsState,
                refreshNonceState,
                selectedFilterTagsState))
        },
    )
    // The returned id becomes the active request id. The next pick passes it back to
    // registerCallback, and it is also sent as "event" so the contact page can address this
    // handler.
    activePersonRequestIdState.value = handler
    // "curList" carries the current persons as route maps so the contact page opens with them
    // preselected. "itemList" is always sent empty here, and "bookId" is taken from the current
    // book.
    val query2 = mapOf(
        "title" to "选择记账人",
        "event" to handler,
        "curList" to personsOf(personsState).map { it.toRouteMap() },
        "itemList" to emptyList<Map<String, Any?>>(),
        "bookId" to bookOf(bookState).bookId,
    )
    // Navigation happens only after the handler id is stored, so a result can never arrive for an
    // id that the state does not hold yet.
    navigateChild(
        dataSource,
        contactRoute,
        listState,
        itemsState,
        pageIndexState,
        refreshNonceState,
        pageCountState,
        searchTextState,
        payTypeState,
        accountState,
        bookState,
        includeDailyState,
        startDateState,
        billTypeState,
        endDateState,
        sortOrderState,
        personsState,
        selectedPersonsState,
        selectedPersonLabelsState,
        keywordFilterState,
        accountNamesState,
        payTypeOptionsState,
        dateState,
        selectedFilterTagsState,
        summaryState,
        totalCountState,
        reachEndState,
        contactKey,
        "pages/book/common/muti_contact/muti_contact",
        query2,
    )


}
