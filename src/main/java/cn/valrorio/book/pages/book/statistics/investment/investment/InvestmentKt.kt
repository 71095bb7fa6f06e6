/*
 * Handles the filter pickers, item checking and summary refresh for an investment statistics page,
 * and converts loosely typed server JSON into the page's models. Each picker handler registers a
 * result callback under a key and stores the returned id in a MutableState. It then opens a child
 * page with that id as "event". When a result arrives that differs from the current state, the
 * handler writes the state, rebuilds the selected filter tags and launches a reload tagged
 * "dialog". The conversion helpers first turn Map, JSONObject or JSON text into plain maps and
 * lists through asMap and asListValue. asString, asLong, asDouble and asBoolean then coerce each
 * field, falling back to a default.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.utils.Uni
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatLineItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSimpleLineItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatValueCell
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.book.pages.book.statistics.investment.details.formatAmount

// Fetches only the investment summary for the current filters; returns null on a non-200 response
// or on any exception, logging either case.
internal suspend fun fetchSummaryOnly(
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
): InvestmentStatSummaryData? {
    // runCatching covers both the network call and the parsing, so a malformed payload gives null
    // just as a transport error does.
    return runCatching {
        // The request body is built and posted on the IO dispatcher, keeping the network call off
        // the caller's thread; the caller resumes on its own context afterwards.
        val body = withContext(Dispatchers.IO) {
            requestBody(showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, null)
                .let { httpManager.post<Map<String, Any?>>("accountBook/get/investment/data/v2", it) }
        }
        // responseCode reads "status" first and then "code", so either envelope counts as success
        // when it carries 200.
        if (body.responseCode() == 200) {
            // The payload may hold the summary fields directly or nest them under another "data".
            // A missing "data" makes toInvestmentSummaryData return null, so the caller gets null
            // here too.
            body["data"].unwrapSummaryData().toInvestmentSummaryData()
        } else {
            // responseMsg falls back to an empty string, so a body without "msg" still logs the
            // code.
            logger.warn("[InvestmentFlow] fetch summary failed code=${body.responseCode()} msg=${body.responseMsg("")}")
            null
        }
    }.getOrElse {
        // When the throwable has no message, the throwable itself is logged so the failure is not
        // lost.
        logger.error("[InvestmentFlow] fetch summary exception", it.message ?: it)
        null
    }
}

/**
 * Offers the known account names in the shared simple picker under the key "account". The
 * currently chosen account is passed as the preselected label.
 */
internal fun onAccountPick(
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
        // Because distinct runs after the list is built, an account literally named "全部" collapses
        // into the leading entry. For example, [" A ", "", "A", "全部"] gives ["全部", "A"].
        add("全部")
        addAll(accountNamesOf(accountNamesState).map { it.trim() }.filter { it.isNotBlank() })
    }.distinct()
    // The current label is the trimmed account name, or "全部" when that name is blank, so an unset
    // account matches the first option.
    InvestmentPageContent_openSimplePicker(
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
 * Offers the bill type choices in the shared simple picker under the key "billType". The current
 * bill type is passed unchanged as the preselected label.
 */
internal fun onBillTypePick(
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
    val options = buildList {
        add("全部记账")
        add("车辆记账")
        // "日常记账" is offered only while includeDailyState is true; otherwise the picker shows just
        // the two fixed entries.
        if (includeDailyOf(includeDailyState)) add("日常记账")
    }
    InvestmentPageContent_openSimplePicker(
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
internal fun onPersonPick(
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

    // The previously stored request id is handed to the registration together with the key
    // "persons". The returned id is kept at the next step and sent to the contact page as "event".
    val handler = InvestmentPageContent_registerCallback(
        bookState,
        accountState,
        callbackIdOf(activePersonRequestIdState),
        "persons",
        { result ->
            val sorted2 = result.toPersonList()
            // Kotlin list equality is order-sensitive, so the same persons in a different order
            // still count as a change. Only an equal list returns early, skipping the rebuild and
            // the reload.
            if (sorted2 == personsOf(personsState)) return@InvestmentPageContent_registerCallback
            // personsState is written before rebuildSelectedList runs, because the rebuild takes
            // personsState and must see the new pick.
            setPersons(personsState, sorted2)
            rebuildSelectedList(personsState, selectedPersonsState, selectedPersonLabelsState, keywordFilterState, selectedFilterTagsState)
            // The reload runs in its own coroutine because the callback itself is not suspending;
            // "dialog" marks where the refresh came from.
            coroutineScope.launch { reload(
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
                selectedFilterTagsState, "dialog") }
        },
    )
    // Storing the handler id lets the next pick pass it back to the registration.
    activePersonRequestIdState.value = handler
    // "curList" carries the current selection as route maps, and "itemList" is empty, so the
    // contact page is given no list of candidates.
    val query2 = mapOf(
        "title" to "选择记账人",
        "event" to handler,
        "curList" to personsOf(personsState).map { it.toRouteMap() },
        "itemList" to emptyList<Map<String, Any?>>(),
        "bookId" to bookOf(bookState).bookId,
    )
    // Opens the multi-contact page with the query above, passing the whole page state along with
    // the route.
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

// Loads the persons that can be picked, registers the result callback and opens the multi-contact picker.
internal fun onPayPersonPick(scope: CoroutineScope, showMore: MutableState<Boolean>, book: MutableState<InvestmentBook>, billType: MutableState<String>, dateType: MutableState<String>, startDate: MutableState<String>, endDate: MutableState<String>, account: MutableState<InvestmentAccount>, selectedPayTypeAccountId: MutableState<Long>, checked: MutableState<String>, persons: MutableState<List<InvestmentPerson>>, payPersons: MutableState<List<InvestmentPerson>>, items: MutableState<List<String>>, payPersonCallbackId: MutableState<String>, selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>, smoothList: SmoothPagedListDataSource<InvestmentListItem>, logger: Logger, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, pageIndex: MutableIntState, total: MutableIntState, list: MutableState<List<InvestmentListItem>>, summary: MutableState<InvestmentStatSummaryData>, summaryVersion: MutableIntState, payTypes: MutableState<List<String>>, payTypeOptions: MutableState<List<InvestmentPayTypeOption>>, isLastPage: MutableState<Boolean>, returnStateKey: String, listState: LazyListState, navTitle: MutableState<String>, rightButtonText: MutableState<String>, statDaily: MutableState<Boolean>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>) {
    // The whole flow runs in one coroutine, so the picker opens only after the list of available
    // persons has been fetched or has failed.
    scope.launch {
        Uni.showLoading("加载中...")
        // A non-200 answer or any exception leaves the candidate list empty; the picker still
        // opens in that case.
        val available: List<InvestmentPerson> = runCatching {
            val response = withContext(Dispatchers.IO) {
                investmentPayPersonAvailableResponse(showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items,)
            }
            if (response.responseCode() == 200) {
                // A missing or non-map "data" gives null, and toPersonList on null yields an empty
                // list through asRecordList.
                val data = response["data"].asMap()
                data?.get("list").toPersonList()
            } else {
                emptyList()
            }
        }.getOrDefault(emptyList<InvestmentPerson>())
        // Since runCatching has already absorbed any failure, this line runs on every path, so the
        // loading indicator is always dismissed.
        Uni.hideLoading()
        val previousId = payPersonCallbackId.value
        // Registered under "pay_persons" with the previous id, so results for pay persons stay
        // apart from the "persons" callback.
        val callbackId = InvestmentPageContent_registerCallback(book, account, previousId, "pay_persons") { value ->
            val picked = value.toPersonList()
            // An unchanged selection returns before any state is written, which avoids a needless
            // reload.
            if (picked == payPersons.value) {
                return@InvestmentPageContent_registerCallback
            }
            payPersons.value = picked
            // Here payPersons is passed as the second argument, so the rebuilt tags reflect the
            // new pay persons alongside the existing persons, items and checked filter.
            rebuildSelectedList(persons, payPersons, items, checked, selectedList)
            scope.launch {
                reload(smoothList, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "dialog")
            }
        }
        payPersonCallbackId.value = callbackId
        // "curList" holds the current pay persons and "itemList" the fetched candidates, both
        // converted with toRouteMap.
        val pairs = mapOf(
            "title" to "选择收/付款人",
            "event" to callbackId,
            "curList" to payPersons.value.map { it.toRouteMap() },
            "itemList" to available.map { it.toRouteMap() },
            "bookId" to book.value.bookId,
        )
        // Navigates to the same multi-contact page as the person picker, but with the pay-person
        // title and candidates.
        navigateChild(smoothList, returnStateKey, listState, list, pageIndex, isLastPage, total, navTitle, rightButtonText, account, book, statDaily, dateType, billType, startDate, endDate, persons, payPersons, items, checked, payTypes, payTypeOptions, selectedPayTypeAccountId, selectedList, summary, summaryVersion, showMore, latestOnNavigate, "pages/book/common/muti_contact/muti_contact", pairs)
    }
}

// Registers the result callback and opens the income/expense item filter page.
internal fun onItemsPick(itemsCallbackId: MutableState<String>, scope: CoroutineScope, items: MutableState<List<String>>, persons: MutableState<List<InvestmentPerson>>, payPersons: MutableState<List<InvestmentPerson>>, checked: MutableState<String>, selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>, source: SmoothPagedListDataSource<InvestmentListItem>, logger: Logger, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, pageIndex: MutableIntState, total: MutableIntState, showMore: MutableState<Boolean>, book: MutableState<InvestmentBook>, billType: MutableState<String>, dateType: MutableState<String>, startDate: MutableState<String>, endDate: MutableState<String>, account: MutableState<InvestmentAccount>, selectedPayTypeAccountId: MutableState<Long>, list: MutableState<List<InvestmentListItem>>, summary: MutableState<InvestmentStatSummaryData>, summaryVersion: MutableIntState, payTypes: MutableState<List<String>>, payTypeOptions: MutableState<List<InvestmentPayTypeOption>>, isLastPage: MutableState<Boolean>, returnStateKey: String, listState: LazyListState, navTitle: MutableState<String>, rightButtonText: MutableState<String>, statDaily: MutableState<Boolean>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>) {
    // The result handling is delegated to investmentPageContentOnItemsPickResult, which receives
    // the raw picked value together with all the page state.
    val callbackId = InvestmentPageContent_registerCallback(book, account, itemsCallbackId.value, "items") { value ->
        investmentPageContentOnItemsPickResult(scope, items, persons, payPersons, checked, selectedList, source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, value,)
    }
    // The id is stored so the next items pick re-registers with it.
    itemsCallbackId.value = callbackId
    // The same callback id is sent under both "callbackId" and "event". The page also gets type
    // "all", status "全部" and the currently selected items.
    navigateChild(source, returnStateKey, listState, list, pageIndex, isLastPage, total, navTitle, rightButtonText, account, book, statDaily, dateType, billType, startDate, endDate, persons, payPersons, items, checked, payTypes, payTypeOptions, selectedPayTypeAccountId, selectedList, summary, summaryVersion, showMore, latestOnNavigate, "pages/book/common/filter_items/filter_items", mapOf(
        "title" to "收支项目",
        "type" to "all",
        "status" to "全部",
        "items" to items.value,
        "bookId" to book.value.bookId,
        "callbackId" to callbackId,
        "event" to callbackId,
    ))
}

/*
 * Check-item flow: sends the check request for one item, updates the list and
 * summary from the answer, and reports any failure to the user.
 */
internal fun investmentPageContentOnCheckItem(
    scope: CoroutineScope,
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    total: MutableIntState,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    item: InvestmentListItem
) {
    // Runs the whole check in a coroutine; the loading indicator is shown before any work starts.
    scope.launch {
        Uni.showLoading("加载中...")
        try {
            // The body reuses the list filters, then drops the items filter keys and adds the id
            // of the item being checked.
            val param = requestBody(
                showMore,
                book,
                billType,
                dateType,
                startDate,
                endDate,
                account,
                selectedPayTypeAccountId,
                checked,
                persons,
                payPersons,
                items,
                null,
                false
            ).toMutableMap().apply {
                remove("items")
                remove("getItems")
                put("id", item.id)
            }
            val resp = withContext(Dispatchers.IO) { investmentCheckItemResponse(param) }
            // On a non-200 answer the loading is hidden and the server message, or "核对失败", is
            // shown. The list and summary stay untouched.
            if (resp.responseCode() != 200) {
                Uni.hideLoading()
                Uni.showToast(resp.responseMsg("核对失败"))
                return@launch
            }
            // A missing or unreadable "data" reads as false, so the item would be shown as
            // unchecked.
            val checkedValue = resp["data"].asBoolean()
            // Only the one item changes: applySingleCheckedResult gets the current loaded items,
            // the item id, the new flag and the current checked filter. The result replaces the
            // loaded list and its paging counters.
            InvestmentPageContent_replaceInvestmentItems(
                source = smoothList,
                loadedItems = list,
                totalCount = total,
                loadedPageCount = pageIndex,
                hasMore = isLastPage,
                items = applySingleCheckedResult(
                    source = currentItemsOf(list),
                    itemId = item.id,
                    checkedValue = checkedValue,
                    checkedFilter = checkedFilterOf(checked)
                )
            )
            // Loading is hidden before the summary refetch, so that second request runs without an
            // indicator.
            Uni.hideLoading()
            Uni.showToast(if (checkedValue) "已核对" else "未核对")

            // fetchSummaryOnly catches its own errors and returns null, so a failed refresh keeps
            // the old summary and never reaches the catch below.
            fetchSummaryOnly(
                logger = logger,
                showMore = showMore,
                book = book,
                billType = billType,
                dateType = dateType,
                startDate = startDate,
                endDate = endDate,
                account = account,
                selectedPayTypeAccountId = selectedPayTypeAccountId,
                checked = checked,
                persons = persons,
                payPersons = payPersons,
                items = items
            )?.let { latestSummary ->
                investmentPageContentSetSummary(summary, summaryVersion, latestSummary)
            }
        } catch (e: Exception) {
            // This catch covers building the body, the check request and the list replacement; it
            // hides the loading and shows a generic network toast.
            logger.error("[InvestmentFlow] check item failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

// Top-level helpers for investment statistics: parsing, JSON unwrapping and value conversion.

private val InvestmentDateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Uses the yyyy-MM-dd pattern; text that does not parse, such as a month without its leading zero,
 * yields null instead of throwing.
 */
internal fun String.parseDateOrNull(): LocalDate? {
    return try {
        LocalDate.parse(this, InvestmentDateFormatter)
    } catch (e: DateTimeParseException) {
        null
    }
}

/**
 * The keys mirror the fields read by toInvestmentListItem, so a map made here converts back into
 * an equal-valued item.
 */
internal fun InvestmentListItem.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "billId" to billId,
        "itemType" to itemType,
        "itemName" to itemName,
        "itemMoney" to itemMoney,
        "itemMoneyStr" to itemMoneyStr,
        "allMoney" to allMoney,
        "saleStatus" to saleStatus,
        "refund" to refund,
        "payStatus" to payStatus,
        "itemNum" to itemNum,
        "person" to person,
        "content" to content,
        "updateTime" to updateTime,
        "payType" to payType,
        "checked" to checked,
        "isUpt" to isUpt
    )
}

// Uses the nested "data" object unless the payload already carries the records fields.
internal fun Any?.unwrapRecordsData(): Map<String, Any?>? {
    // Non-map input gives null. {"list": [...]} is returned as is, {"data": {"list": [...]}} gives
    // the inner map, and {"data": 5} falls back to the outer map.
    val data = asMap() ?: return null
    return if (data.containsKey("list") || data.containsKey("payTypes") || data.containsKey("isLastPage")) {
        data
    } else {
        data["data"].asMap() ?: data
    }
}

// Uses the nested "data" object unless the payload already carries the summary fields.
internal fun Any?.unwrapSummaryData(): Map<String, Any?>? {
    // Works like unwrapRecordsData but detects the summary through any of its five balance or
    // total keys.
    val data = asMap() ?: return null
    return if (
        data.containsKey("balance") ||
        data.containsKey("allCost") ||
        data.containsKey("allSale") ||
        data.containsKey("carBalance") ||
        data.containsKey("dailyBalance")
    ) {
        data
    } else {
        data["data"].asMap() ?: data
    }
}

/**
 * A null map yields a default book. A missing "bookDetails" reads as true, while a missing
 * "managerRole" reads as false.
 */
internal fun Map<String, Any?>?.toInvestmentBook(): InvestmentBook {
    if (this == null) {
        return InvestmentBook()
    }
    return InvestmentBook(
        bookId = get("bookId").asLong(),
        bookRole = get("bookRole").asString(),
        managerRole = get("managerRole").asBoolean(),
        bookDetails = get("bookDetails").asBoolean(true),
        bookName = get("bookName").asString()
    )
}

internal fun Map<String, Any?>?.toInvestmentAccount(): InvestmentAccount {
    if (this == null) {
        return InvestmentAccount()
    }
    val id = get("id").asLong()
    // Each of name and itemName falls back to the other. {"itemName": "X"} gives both "X", and
    // {"name": "Y"} also gives both "Y".
    val fallbackName = get("name").asString(get("itemName").asString())
    val itemName = get("itemName").asString(fallbackName)
    // balanceStr falls back to the parsed balance formatted by formatAmount when the server sends
    // no text.
    val balance = get("balance").asDouble()
    return InvestmentAccount(
        id = id,
        name = fallbackName,
        itemName = itemName,
        balance = balance,
        balanceStr = get("balanceStr").asString(balance.formatAmount()),
        bank = get("bank").asString(),
        cardNum = get("cardNum").asString(),
        remarks = get("remarks").asString()
    )
}

/**
 * Missing fields take the converter defaults. refund goes through asLong, so "1.0" or "1元" both
 * become 1.
 */
internal fun Map<String, Any?>.toInvestmentListItem(): InvestmentListItem {
    return InvestmentListItem(
        id = get("id").asLong(),
        billId = get("billId").asLong(),
        itemType = get("itemType").asString(),
        itemName = get("itemName").asString(),
        itemMoney = get("itemMoney").asDouble(),
        itemMoneyStr = get("itemMoneyStr").asString(),
        allMoney = get("allMoney").asString(),
        saleStatus = get("saleStatus").asString(),
        refund = get("refund").asLong().toInt(),
        payStatus = get("payStatus").asString(),
        itemNum = get("itemNum").asString(),
        person = get("person").asString(),
        content = get("content").asString(),
        updateTime = get("updateTime").asString(),
        payType = get("payType").asString(),
        checked = get("checked").asBoolean(),
        isUpt = get("isUpt").asBoolean()
    )
}

/**
 * A null map gives null rather than an empty summary, which lets fetchSummaryOnly report a missing
 * payload as null.
 */
internal fun Map<String, Any?>?.toInvestmentSummaryData(): InvestmentStatSummaryData? {
    if (this == null) {
        return null
    }
    return InvestmentStatSummaryData(
        balance = get("balance").toValueCell(),
        allCost = get("allCost").toValueCell(),
        allSale = get("allSale").toValueCell(),
        funds = get("funds").toValueCell(),
        carBalance = get("carBalance").toValueCell(),
        carCost = get("carCost").toValueCell(),
        carSale = get("carSale").toValueCell(),
        dailyBalance = get("dailyBalance").toValueCell(),
        dailyCost = get("dailyCost").toValueCell(),
        dailySale = get("dailySale").toValueCell(),
        costs = get("costs").toLineItems(),
        sales = get("sales").toLineItems(),
        dailyCosts = get("dailyCosts").toLineItems(),
        dailySales = get("dailySales").toLineItems(),
        hecheItems = get("hecheItems").toSimpleLineItems(),
        investItems = get("investItems").toSimpleLineItems(),
        balanceItems = get("balanceItems").toSimpleLineItems()
    )
}

/**
 * value falls back to the name parsed as a number. {"name": "1,200元"} gives value 1200.0, {} gives
 * name "0" and value 0.0, and a non-map gives a default cell.
 */
private fun Any?.toValueCell(): InvestmentStatValueCell {
    val raw = asMap() ?: return InvestmentStatValueCell()
    val name = raw["name"].asString("0")
    return InvestmentStatValueCell(
        name = name,
        value = raw["value"].asDouble(name.asDouble()),
        unpaid = raw["unpaid"].asString()
    )
}

/**
 * Non-list input yields an empty list, and rows that are not maps are dropped by asRecordList.
 */
private fun Any?.toLineItems(): List<InvestmentStatLineItem> {
    return asRecordList().map { row ->
        InvestmentStatLineItem(
            name = row["name"].asString(),
            value = row["value"].asString(),
            paid = row["paid"].asString(),
            refund = row["refund"].asString(),
            unpaid = row["unpaid"].asString(),
            charge = row["charge"].asBoolean()
        )
    }
}

private fun Any?.toSimpleLineItems(): List<InvestmentStatSimpleLineItem> {
    return asRecordList().map { row ->
        InvestmentStatSimpleLineItem(
            name = row["name"].asString(),
            value = row["value"].asString()
        )
    }
}

// Builds the pay type list keyed by name; a later entry with a real id fills in a missing one.
internal fun Any?.toPayTypeOptions(): List<InvestmentPayTypeOption> {
    // Plain strings are accepted too. For them raw is empty, so the name falls through itemName,
    // name, label and value to the string itself.
    val options = mutableListOf<InvestmentPayTypeOption>()
    asListValue().forEach { item ->
        val raw = item.asMap().orEmpty()
        val name = raw["itemName"].asString(
            raw["name"].asString(
                raw["label"].asString(
                    raw["value"].asString(item.asString())
                )
            )
        ).trim()
        // Entries whose name is blank after trimming are skipped entirely.
        if (name.isBlank()) {
            return@forEach
        }
        // The id falls back through id, accountId and payTypeId, and ends at 0 when none is
        // present.
        val id = raw["id"].asLong(
            raw["accountId"].asLong(
                raw["payTypeId"].asLong()
            )
        )
        // For example, ["现金", {"name": "现金", "id": 3}] first adds 现金 with id 0. The second entry
        // matches that name and, since 3 > 0, replaces the id, giving one option with id 3.
        val existingIndex = options.indexOfFirst { it.name == name }
        if (existingIndex < 0) {
            options += InvestmentPayTypeOption(id = id, name = name)
        } else if (options[existingIndex].id <= 0L && id > 0L) {
            options[existingIndex] = options[existingIndex].copy(id = id)
        }
    }
    return options
}

/**
 * Rows that are not maps are skipped, and missing fields take the default 0 or "".
 */
internal fun Any?.toPersonList(): List<InvestmentPerson> {
    return asRecordList().map { row ->
        InvestmentPerson(
            userId = row["userId"].asLong(),
            name = row["name"].asString(),
            portrait = row["portrait"].asString()
        )
    }
}

/**
 * "status" wins when present, else "code", else 0. {"code": "200"} gives 200, while {} gives 0 and
 * never passes a 200 check.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return get("status").asLong(get("code").asLong(0)).toInt()
}

/**
 * A missing or blank "msg" both yield the supplied default.
 */
internal fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return get("msg").asString(defaultValue).ifBlank { defaultValue }
}

/**
 * Map keys are turned into strings, JSON text is parsed, and text that does not parse, like any
 * other type, gives null.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Lists pass through unchanged, arrays and JSONArray are converted, and unparsable text or any
 * other type gives an empty list.
 */
private fun Any?.asListValue(): List<Any?> {
    return when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Elements that cannot be read as a map are dropped, so one bad row does not fail the whole list.
 */
internal fun Any?.asRecordList(): List<Map<String, Any?>> {
    return asListValue().mapNotNull { it.asMap() }
}

/**
 * Converts recursively so nested objects and arrays become plain maps and lists, with
 * JSONObject.NULL turned into null. The linked map keeps the order in which keys() yields them.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

/**
 * Builds a list of exactly length() entries, converting nested values the same way toMapValue
 * does.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

/**
 * Each element goes through asString, so numbers and booleans become text while maps and lists
 * become "".
 */
internal fun Any?.asStringList(): List<String> {
    return asListValue().map { it.asString() }
}

/**
 * Only strings, numbers and booleans produce text; maps, lists and other objects give the default.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

// Strings may carry thousands separators and a currency suffix; both are stripped before parsing.
internal fun Any?.asLong(defaultValue: Long = 0): Long {
    // The whole-number parse is tried first, then the decimal parse, which truncates. "1,234.9元"
    // gives 1234, true gives 1, and unparsable text gives the default.
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().replace(",", "").replace("，", "").replace("元", "")
            .toLongOrNull()
            ?: trim().replace(",", "").replace("，", "").replace("元", "").toDoubleOrNull()?.toLong()
            ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Separators and "元" are stripped the same way as in asLong; " 12，000.5 " gives 12000.5.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toDouble()
        is String -> trim().replace(",", "").replace("，", "").replace("元", "")
            .toDoubleOrNull()
            ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Strings never use the default: only "1", "true" or "yes" in any case are true, and "" or "0" are
 * false. Numbers are truncated first, so 0.5 reads as false.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes" -> true
            else -> false
        }
        else -> defaultValue
    }
}

/**
 * These accessors read each state's value at call time, so a callback that fires later sees the
 * latest value, not the one current at registration.
 */
private fun accountNamesOf(state: MutableState<List<String>>): List<String> = state.value

private fun accountOf(state: MutableState<InvestmentAccount>): InvestmentAccount = state.value

private fun includeDailyOf(state: MutableState<Boolean>): Boolean = state.value

private fun billTypeOf(state: MutableState<String>): String = state.value

private fun callbackIdOf(state: MutableState<String>): String = state.value

private fun personsOf(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson> = state.value

private fun setPersons(state: MutableState<List<InvestmentPerson>>, value: List<InvestmentPerson>) { state.value = value }

private fun bookOf(state: MutableState<InvestmentBook>): InvestmentBook = state.value

private fun currentItemsOf(state: MutableState<List<InvestmentListItem>>): List<InvestmentListItem> = state.value

private fun checkedFilterOf(state: MutableState<String>): String = state.value
