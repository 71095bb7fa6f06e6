package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

private suspend fun InvestmentPageContent_requestInvestmentPage(
    logger: Logger,
    loading: MutableState<Boolean>,
    book: MutableState<InvestmentBook?>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    keyword: MutableState<String>,
    billType: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    payType: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    tags: MutableState<List<String>>,
    pageNum: Int
): SmoothPagedListPage<InvestmentListItem>? {
    // Pages at or below 1 give null here; the filter handlers below load page 1 through
    // InvestmentPageContent_loadFirstPage instead.
    if (pageNum <= 1) return null
    return try {
        val result = InvestmentPageContent_fetchRecords(
            loading = loading,
            book = book,
            startDate = startDate,
            endDate = endDate,
            keyword = keyword,
            billType = billType,
            account = account,
            accountId = accountId,
            payType = payType,
            persons = persons,
            selectedPersons = selectedPersons,
            tags = tags,
            pageNum = pageNum,
        )
        // A response numbered for a different page than the one asked for is dropped rather than
        // placed at the wrong position.
        if (result.pageNum != pageNum) {
            logger.warn("[InvestmentFlow] discard mismatched page requested=$pageNum response=${result.pageNum}")
            null
        } else if (result.list.isEmpty() && !result.isLastPage) {
            null
        } else {
            result.toSmoothPagedListPage()
        }
    } catch (error: Exception) {
        // Logs the message, or the exception itself when it has no message; any Exception ends as
        // null rather than propagating.
        logger.error("[InvestmentFlow] page $pageNum failed", error.message ?: error)
        null
    }
}

private fun InvestmentPageContent_onInvestmentPageLoaded(
    source: SmoothPagedListDataSource<InvestmentListItem>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData?>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    totalCount: MutableIntState,
    hasMore: MutableState<Boolean>,
    loadedPageCount: MutableIntState,
    pageNum: Int,
    loadedPage: SmoothPagedListPage<InvestmentListItem>
) {
    // A page whose payload is not an InvestmentRecordsResult changes no state at all.
    val result = loadedPage.payload as? InvestmentRecordsResult ?: return
    // Taken from the source rather than the page so the list holds every page loaded so far, not
    // only this one.
    loadedItems.value = source.loadedItems()
    // A page without a summary leaves the previous summary in place.
    result.summary?.let { investmentSummary ->
        InvestmentPageContent_setSummary(summary, summaryVersion, investmentSummary)
    }
    payTypes.value = result.payTypes
    payTypeOptions.value = result.payTypeOptions
    // Must run after payTypeOptions is replaced, since the account id is resolved against the new
    // options.
    InvestmentPageContent_syncSelectedPayTypeAccountId(
        account = account,
        accountId = accountId,
        payTypeOptions = payTypeOptions,
    )
    // A total of 0 or less keeps the earlier count, so a page that omits the total does not clear
    // it.
    if (result.total > 0) {
        totalCount.value = result.total
    }
    hasMore.value = source.lastPage
    // Never below 1, even when no contiguous run of pages has loaded.
    loadedPageCount.value = source.highestContiguousLoadedPage().coerceAtLeast(1)
}

internal fun InvestmentPageContent_replaceInvestmentItems(
    source: SmoothPagedListDataSource<InvestmentListItem>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    totalCount: MutableIntState,
    loadedPageCount: MutableIntState,
    hasMore: MutableState<Boolean>,
    items: List<InvestmentListItem>
) {
    loadedItems.value = items
    // The source is brought in line with the given items, matched by investmentPagingKey, before
    // counts are read back from it.
    source.synchronizeLoadedItems(items) { item -> investmentPagingKey(item) }
    // Count, page count and hasMore are read from the source after the sync, so they describe the
    // new item list.
    totalCount.value = source.totalCount()
    loadedPageCount.value = source.highestContiguousLoadedPage().coerceAtLeast(1)
    hasMore.value = source.lastPage
}

private fun InvestmentPageContent_registerCallback(
    book: MutableState<InvestmentBook?>,
    account: MutableState<InvestmentAccount>,
    oldKey: String,
    type: String,
    callback: (Any?) -> Unit
): String {
    // The previous subscription is removed first so each filter slot keeps at most one listener.
    if (oldKey.isNotBlank()) {
        EventUtil.off(oldKey)
    }
    // The key depends on book, account and type, so changing the account yields a different key.
    val key = InvestmentPageContent_currentFilterCallbackKey(book, account, type)
    // Drop any pending sticky event for this key before subscribing.
    EventUtil.consumeSticky(key)
    EventUtil.on(key) { value -> callback(value) }
    // Returned so the caller can store it and pass it back as oldKey or to
    // InvestmentPageContent_clearCallbacks.
    return key
}

internal fun InvestmentPageContent_clearCallbacks(
    startDateKey: MutableState<String>,
    endDateKey: MutableState<String>,
    accountKey: MutableState<String>,
    typeKey: MutableState<String>
) {
    // Blank keys were never subscribed, so they are skipped.
    listOf(startDateKey.value, endDateKey.value, accountKey.value, typeKey.value)
        .filter { it.isNotBlank() }
        .forEach { EventUtil.off(it) }

    // Resetting to blank makes a second call a no-op and tells registerCallback there is nothing
    // to remove.
    startDateKey.value = ""
    endDateKey.value = ""
    accountKey.value = ""
    typeKey.value = ""
}

private fun InvestmentPageContent_dateTypeText(dateType: MutableState<String>): String {
    // Only "记账日期" is relabelled as "创建日期"; any other value is shown unchanged.
    return if (dateType.value == "记账日期") "创建日期" else dateType.value
}

private fun InvestmentPageContent_daysBetween(startDate: String, endDate: String): Long {
    // An unparsable date on either side gives 0 days, which InvestmentPageContent_checkDays
    // accepts.
    val start = parseDateOrNull(startDate) ?: return 0L
    val end = parseDateOrNull(endDate) ?: return 0L
    // abs makes the order of the two dates irrelevant.
    return abs(ChronoUnit.DAYS.between(start, end))
}

private fun InvestmentPageContent_checkDays(
    startDate: MutableState<String>,
    endDate: MutableState<String>
): Boolean {
    // A range of up to 366 days is accepted.
    val days = InvestmentPageContent_daysBetween(startDate.value, endDate.value)
    // The limit is inclusive: 2024-01-01 to 2025-01-01 is 366 days (2024 is a leap year) and
    // passes, while one more day fails.
    return days <= 366L
}

private fun InvestmentPageContent_openDatePicker(
    controller: DatePickerController,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    coroutineScope: CoroutineScope,
    isDateOutOfRange: MutableState<Boolean>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadedPageCount: MutableIntState,
    totalCount: MutableIntState,
    book: MutableState<InvestmentBook?>,
    billType: MutableState<String>,
    keyword: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    payType: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    tags: MutableState<List<String>>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData?>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    hasMore: MutableState<Boolean>,
    sorts: MutableState<List<InvestmentFilterSelectedTagItem>>,
    isStartDate: Boolean
) {
    // The keyboard is closed so it does not cover the picker.
    Uni.hideKeyboard()
    val selectedDate = if (isStartDate) startDate.value else endDate.value
    // The range runs from 1999-01-01 to 31 December of next year; with today in 2025 that is
    // 2026-12-31.
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            selectedDate = selectedDate,
            minDate = "1999-01-01",
            maxDate = "${LocalDate.now().year + 1}-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            onResult = onResult@{ res ->
                val picked = res.label.trim()
                // A blank pick leaves every filter unchanged and starts no reload.
                if (picked.isBlank()) return@onResult
                if (isStartDate) {
                    startDate.value = picked
                    // A start later than the end moves the end to monthEndDate of the new start,
                    // so the range is never inverted.
                    if (!isDateNotAfter(startDate.value, endDate.value)) {
                        endDate.value = monthEndDate(startDate.value)
                    }
                } else {
                    endDate.value = picked
                    // An end earlier than the start moves the start to monthStartDate of the new
                    // end.
                    if (!isDateNotAfter(startDate.value, endDate.value)) {
                        startDate.value = monthStartDate(endDate.value)
                    }
                }
                if (isDateOutOfRange.value && !InvestmentPageContent_checkDays(startDate, endDate)) {
                    isDateOutOfRange.value = false
                }
                // Reload order: reset paging to page 1, bump searchRevision, clear the shown
                // items, then fetch page 1 with the updated filters.
                coroutineScope.launch {
                    source.reset(initialPage = 1)
                    loadedPageCount.value = 1
                    source.searchRevision++
                    InvestmentPageContent_replaceInvestmentItems(
                        source = source,
                        loadedItems = loadedItems,
                        totalCount = totalCount,
                        loadedPageCount = loadedPageCount,
                        hasMore = hasMore,
                        items = emptyList(),
                    )
                    InvestmentPageContent_loadFirstPage(
                        source = source,
                        logger = logger,
                        loading = loading,
                        refreshing = refreshing,
                        loadedPageCount = loadedPageCount,
                        totalCount = totalCount,
                        isDateOutOfRange = isDateOutOfRange,
                        book = book,
                        keyword = keyword,
                        billType = billType,
                        startDate = startDate,
                        endDate = endDate,
                        account = account,
                        accountId = accountId,
                        payType = payType,
                        persons = persons,
                        selectedPersons = selectedPersons,
                        tags = tags,
                        loadedItems = loadedItems,
                        summary = summary,
                        summaryVersion = summaryVersion,
                        payTypes = payTypes,
                        payTypeOptions = payTypeOptions,
                        hasMore = hasMore,
                        sorts = sorts,
                    )
                }
            },
        )
    )
}

private fun InvestmentPageContent_openSimplePicker(
    controller: LabelPickerController,
    coroutineScope: CoroutineScope,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    customTitle: MutableState<String>,
    footerText: MutableState<String>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadedPageCount: MutableIntState,
    totalCount: MutableIntState,
    isDateOutOfRange: MutableState<Boolean>,
    book: MutableState<InvestmentBook?>,
    billType: MutableState<String>,
    keyword: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    payType: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    tags: MutableState<List<String>>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData?>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    hasMore: MutableState<Boolean>,
    sorts: MutableState<List<InvestmentFilterSelectedTagItem>>,
    type: String,
    options: List<String>,
    current: String
) {
    // No options means no picker is opened.
    if (options.isEmpty()) return
    // A current value not in the list preselects the first option.
    val item_index = options.indexOf(current).takeIf { it >= 0 } ?: 0
    controller.open(
        LabelPickerOptions(
            items = options.map { PickerItem(it, it) },
            selectedValues = listOf(item_index),
            onResult = onResult@{ res ->
                val value = res.label.trim()
                if (value.isBlank()) return@onResult
                // "全部" is stored as an empty name with code "__ALL__"; any other value is used as
                // both name and code.
                if (type == "account") {
                    val oldName = account.value.name
                    val oldId = accountId.value
                    account.value = InvestmentPageContent_normalizeAccountForSelector(
                        accountId = accountId,
                        account = account.value.copy(
                            name = if (value == "全部") "" else value,
                            code = if (value == "全部") "__ALL__" else value,
                        )
                    )
                    // The id is looked up by name after normalization, so it follows the stored
                    // name rather than the raw label.
                    accountId.value = InvestmentPageContent_resolvePayTypeAccountIdByName(
                        payTypeOptions = payTypeOptions,
                        name = account.value.name,
                    )
                    // Picking the same account again skips the title update and the reload.
                    if (account.value.name == oldName && accountId.value == oldId) return@onResult
                    InvestmentPageContent_updateNavTitle(
                        account = account,
                        customTitle = customTitle,
                        footerText = footerText
                    )
                    coroutineScope.launch {
                        source.reset(initialPage = 1)
                        loadedPageCount.value = 1
                        source.searchRevision++
                        InvestmentPageContent_replaceInvestmentItems(
                            source = source,
                            loadedItems = loadedItems,
                            totalCount = totalCount,
                            loadedPageCount = loadedPageCount,
                            hasMore = hasMore,
                            items = emptyList(),
                        )
                        InvestmentPageContent_loadFirstPage(
                            source = source,
                            logger = logger,
                            loading = loading,
                            refreshing = refreshing,
                            loadedPageCount = loadedPageCount,
                            totalCount = totalCount,
                            isDateOutOfRange = isDateOutOfRange,
                            book = book,
                            keyword = keyword,
                            billType = billType,
                            startDate = startDate,
                            endDate = endDate,
                            account = account,
                            accountId = accountId,
                            payType = payType,
                            persons = persons,
                            selectedPersons = selectedPersons,
                            tags = tags,
                            loadedItems = loadedItems,
                            summary = summary,
                            summaryVersion = summaryVersion,
                            payTypes = payTypes,
                            payTypeOptions = payTypeOptions,
                            hasMore = hasMore,
                            sorts = sorts,
                        )
                    }
                } else if (type == "billType" && value != billType.value) {
                    billType.value = value
                    coroutineScope.launch {
                        source.reset(initialPage = 1)
                        loadedPageCount.value = 1
                        source.searchRevision++
                        InvestmentPageContent_replaceInvestmentItems(
                            source = source,
                            loadedItems = loadedItems,
                            totalCount = totalCount,
                            loadedPageCount = loadedPageCount,
                            hasMore = hasMore,
                            items = emptyList(),
                        )
                        InvestmentPageContent_loadFirstPage(
                            source = source,
                            logger = logger,
                            loading = loading,
                            refreshing = refreshing,
                            loadedPageCount = loadedPageCount,
                            totalCount = totalCount,
                            isDateOutOfRange = isDateOutOfRange,
                            book = book,
                            keyword = keyword,
                            billType = billType,
                            startDate = startDate,
                            endDate = endDate,
                            account = account,
                            accountId = accountId,
                            payType = payType,
                            persons = persons,
                            selectedPersons = selectedPersons,
                            tags = tags,
                            loadedItems = loadedItems,
                            summary = summary,
                            summaryVersion = summaryVersion,
                            payTypes = payTypes,
                            payTypeOptions = payTypeOptions,
                            hasMore = hasMore,
                            sorts = sorts,
                        )
                    }
                }
            },
        )
    )
}
