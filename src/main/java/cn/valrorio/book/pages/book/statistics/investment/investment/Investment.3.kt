package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.PageReturnStateStore
import kotlin.collections.emptyMap

private fun listItemPagingKey(item: InvestmentListItem): Any = investmentPagingKey(item)

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readTitle(state: MutableState<String>): String = state.value

private fun readSubtitle(state: MutableState<String>): String = state.value

private fun readAccount(state: MutableState<InvestmentAccount>): InvestmentAccount = state.value

private fun readBook(state: MutableState<InvestmentBook>): InvestmentBook = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDateType(state: MutableState<String>): String = state.value

private fun readBillType(state: MutableState<String>): String = state.value

private fun readStartDate(state: MutableState<String>): String = state.value

private fun readEndDate(state: MutableState<String>): String = state.value

private fun readPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson> = state.value

private fun readPayPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson> = state.value

private fun readItems(state: MutableState<List<String>>): List<String> = state.value

private fun readChecked(state: MutableState<String>): String = state.value

private fun readStrings(state: MutableState<List<String>>): List<String> = state.value

private fun readPayTypes(state: MutableState<List<InvestmentPayTypeOption>>): List<InvestmentPayTypeOption> = state.value

private fun readSelectedPayTypeAccountId(state: MutableState<Long>): Long = state.value

private fun writeSelectedPayTypeAccountId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readTags(state: MutableState<List<InvestmentFilterSelectedTagItem>>): List<InvestmentFilterSelectedTagItem> = state.value

private fun readListItems(state: MutableState<List<InvestmentListItem>>): List<InvestmentListItem> = state.value

private fun readSummary(state: MutableState<InvestmentStatSummaryData>): InvestmentStatSummaryData = state.value

private fun readExtraCount(state: MutableIntState): Int = state.intValue

private fun readShowMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeHasMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTotalCount(state: MutableIntState): Int = state.intValue

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPageIndex(state: MutableIntState): Int = state.intValue

private fun readText1(state: MutableState<String>): String = state.value

private fun readText2(state: MutableState<String>): String = state.value

private fun readText3(state: MutableState<String>): String = state.value

private fun readText4(state: MutableState<String>): String = state.value

private fun readPendingDelete(state: MutableState<PendingDeleteRecord?>): PendingDeleteRecord? = state.value

private fun readEventTime(state: MutableState<InvestmentEventTimeState?>): InvestmentEventTimeState? = state.value

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * True once any item past the first is at the top, or the first item is scrolled by 100 px or
 * more.
 */
private fun LazyListState.isListScrolledPastThreshold(): Boolean {
    return firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset >= 100
}

private fun saveReturnState(
    listSource: SmoothPagedListDataSource<InvestmentListItem>,
    snapshotKey: String,
    listState: LazyListState,
    listItems: MutableState<List<InvestmentListItem>>,
    pageIndex: MutableIntState,
    hasMore: MutableState<Boolean>,
    totalCount: MutableIntState,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
    canEdit: MutableState<Boolean>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    selectedTradeFilterState: MutableState<List<String>>,
    listPayTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedTags: MutableState<List<InvestmentFilterSelectedTagItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    extraCount: MutableIntState,
    showMore: MutableState<Boolean>,
    restored: Boolean = false
) {
    // Once the paged source has its first page, only the contiguous run of loaded items is saved,
    // so pages loaded past a gap are left out. Before that, the list state is saved as it stands.
    val itemsSnapshot = if (listSource.firstPageReady) listSource.contiguousLoadedItems() else readListItems(listItems)
    // A ready source always saves a page index of at least 1, even if no later page is contiguous.
    val pageSnapshot = if (listSource.firstPageReady) listSource.highestContiguousLoadedPage().coerceAtLeast(1) else readPageIndex(pageIndex)
    val hasMoreSnapshot = readHasMore(hasMore) && (readTotalCount(totalCount) <= 0 || pageSnapshot * 10 >= readTotalCount(totalCount))
    PageReturnStateStore.put(
        key = snapshotKey,
        InvestmentReturnSnapshot(
            title = readTitle(title),
            subtitle = readSubtitle(subtitle),
            account = readAccount(account),
            book = readBook(book),
            canEdit = readFlag(canEdit),
            dateType = readDateType(dateType),
            billType = readBillType(billType),
            startDate = readStartDate(startDate),
            endDate = readEndDate(endDate),
            selectedPersons = readPersons(selectedPersons),
            selectedPayPersons = readPayPersons(selectedPayPersons),
            selectedItems = readItems(selectedItems),
            selectedConfirmed = readChecked(selectedConfirmed),
            selectedTradeFilterState = readStrings(selectedTradeFilterState),
            listPayTypeOptions = readPayTypes(listPayTypeOptions),
            selectedPayTypeAccountId = readSelectedPayTypeAccountId(selectedPayTypeAccountId),
            selectedTags = readTags(selectedTags),
            listItems = itemsSnapshot,
            summary = readSummary(summary),
            extraCount = readExtraCount(extraCount),
            showMore = readShowMore(showMore),
            hasMore = hasMoreSnapshot,
            totalCount = readTotalCount(totalCount),
            pageIndex = pageSnapshot,
            lastVisibleItemIndex = listState.firstVisibleItemIndex,
            lastVisibleItemOffset = listState.firstVisibleItemScrollOffset,
            restored = restored,
        )
    )
}

/**
 * Every state holder is passed through unchanged so the saved snapshot mirrors the screen exactly
 * at the moment of leaving.
 */
private fun navigateChild(
    listSource: SmoothPagedListDataSource<InvestmentListItem>,
    snapshotKey: String,
    listState: LazyListState,
    listItems: MutableState<List<InvestmentListItem>>,
    pageIndex: MutableIntState,
    hasMore: MutableState<Boolean>,
    totalCount: MutableIntState,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
    canEdit: MutableState<Boolean>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    selectedTradeFilterState: MutableState<List<String>>,
    listPayTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedTags: MutableState<List<InvestmentFilterSelectedTagItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    extraCount: MutableIntState,
    showMore: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    route: String,
    query: Map<String, Any?> = emptyMap(),
    restored: Boolean = false,
) {
    // The return snapshot must be stored before navigating so that the child route's back path can
    // find it under snapshotKey.
    saveReturnState(
        listSource = listSource,
        snapshotKey = snapshotKey,
        listState = listState,
        listItems = listItems,
        pageIndex = pageIndex,
        hasMore = hasMore,
        totalCount = totalCount,
        title = title,
        subtitle = subtitle,
        account = account,
        book = book,
        canEdit = canEdit,
        dateType = dateType,
        billType = billType,
        startDate = startDate,
        endDate = endDate,
        selectedPersons = selectedPersons,
        selectedPayPersons = selectedPayPersons,
        selectedItems = selectedItems,
        selectedConfirmed = selectedConfirmed,
        selectedTradeFilterState = selectedTradeFilterState,
        listPayTypeOptions = listPayTypeOptions,
        selectedPayTypeAccountId = selectedPayTypeAccountId,
        selectedTags = selectedTags,
        summary = summary,
        extraCount = extraCount,
        showMore = showMore,
        restored = restored,
    )
    // navigate is read through State at call time, so the latest lambda is used rather than one
    // captured earlier.
    navigate.value(route, query)
}

private fun updateNavTitle(
    account: MutableState<InvestmentAccount>,
    title: MutableState<String>,
    subtitle: MutableState<String>,
) {
    // Accounts with a positive id get a title built from their trimmed name, with "账户" when it is
    // blank. All others get the fixed total-account titles.
    if (readAccount(account).id > 0) {
        val name = readAccount(account).name.trim().ifBlank { "账户" }
        writeTitle(title, "${name}流水")
        writeSubtitle(subtitle, "账户设置")
    } else {
        writeTitle(title, "账户流水")
        writeSubtitle(subtitle, "总账户设置")
    }
}

/**
 * Returns 0 for a blank name or when no option with a positive id matches. Only the target is
 * trimmed, so option names must match exactly. With duplicate names, the first option wins.
 */
private fun resolvePayTypeAccountIdByName(
    options: MutableState<List<InvestmentPayTypeOption>>,
    name: String,
): Long {
    val target = name.trim()
    if (target.isBlank()) return 0L
    return readPayTypes(options).firstOrNull { it.name == target && it.id > 0 }?.id ?: 0L
}

// Named pseudo-accounts keep their name; blank names and the "total" aliases collapse to the "__ALL__" entry.
private fun normalizeAccountForSelector(
    selectedPayTypeAccountId: MutableState<Long>,
    account: InvestmentAccount,
): InvestmentAccount {
    // Real accounts never carry a pay type selection. Name and itemName fill each other when one
    // is blank.
    if (account.id > 0) {
        writeSelectedPayTypeAccountId(selectedPayTypeAccountId, 0L)
        val resolvedName = account.name.ifBlank { account.itemName }
        return account.copy(name = resolvedName, itemName = account.itemName.ifBlank { resolvedName })
    }
    val normalizedName = account.name.trim().ifBlank { account.itemName.trim() }
    if (normalizedName.isBlank() || normalizedName == "__ALL__" || normalizedName == "总流水" || normalizedName == "账本总流水" || normalizedName == "全部") {
        writeSelectedPayTypeAccountId(selectedPayTypeAccountId, 0L)
        // The total entry is stored with an empty name, so later checks on a blank name treat it
        // as "no specific account".
        return account.copy(name = "", itemName = "__ALL__")
    }
    // Surrounding whitespace is dropped from the stored name. itemName falls back to that name
    // when it is blank.
    return account.copy(name = normalizedName, itemName = account.itemName.trim().ifBlank { normalizedName })
}

/**
 * A pseudo-account with a name keeps its previous pay type id when no option matches, because only
 * a resolved id above 0 is written. A real account or a blank name always resets the id to 0.
 */
private fun syncSelectedPayTypeAccountId(
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    options: MutableState<List<InvestmentPayTypeOption>>,
) {
    if (readAccount(account).id <= 0 && readAccount(account).name.isNotBlank()) {
        val resolvedPayTypeId = resolvePayTypeAccountIdByName(options, readAccount(account).name)
        if (resolvedPayTypeId > 0) {
            writeSelectedPayTypeAccountId(selectedPayTypeAccountId, resolvedPayTypeId)
        }
    } else {
        writeSelectedPayTypeAccountId(selectedPayTypeAccountId, 0L)
    }
}

private fun currentRequestAccountName(account: MutableState<InvestmentAccount>): String {
    return readAccount(account).name.trim()
}

/**
 * A real account id takes priority over the pay type selection. 0 means no account filter.
 */
private fun currentRequestAccountId(
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
): Long {
    return when {
        readAccount(account).id > 0 -> readAccount(account).id
        readSelectedPayTypeAccountId(selectedPayTypeAccountId) > 0 -> readSelectedPayTypeAccountId(selectedPayTypeAccountId)
        else -> 0L
    }
}

private fun currentFilterScopeKey(
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
): String {
    // A missing or non-positive book id falls back to the current book from bookService, so
    // filters stay scoped to a concrete book.
    val resolvedBookId = readBook(book).bookId?.takeIf { it > 0L } ?: bookService.getBookId()
    return investmentFilterScopeKey(resolvedBookId, readAccount(account).id)
}

private fun currentFilterCallbackKey(
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    kind: String,
): String {
    // Same book fallback as the scope key, so callbacks and stored filters resolve to the same
    // book.
    val resolvedBookId = readBook(book).bookId?.takeIf { it > 0L } ?: bookService.getBookId()
    return investmentFilterCallbackKey(kind, resolvedBookId, readAccount(account).id)
}

/**
 * Only the account name and itemName are captured, not its id. The id is part of the scope key the
 * snapshot is stored under.
 */
private fun currentFilterSnapshot(
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    showMore: MutableState<Boolean>,
): InvestmentFilterSnapshot {
    return InvestmentFilterSnapshot(
        accountName = readAccount(account).name,
        accountItemName = readAccount(account).itemName,
        selectedPayTypeAccountId = readSelectedPayTypeAccountId(selectedPayTypeAccountId),
        dateType = readDateType(dateType),
        billType = readBillType(billType),
        startDate = readStartDate(startDate),
        endDate = readEndDate(endDate),
        persons = readPersons(selectedPersons),
        payPersons = readPayPersons(selectedPayPersons),
        items = readItems(selectedItems),
        checked = readChecked(selectedConfirmed),
        showMore = readShowMore(showMore),
    )
}

private fun restoreFilterSnapshot(
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    showMore: MutableState<Boolean>,
) {
    // If nothing is stored for this book and account scope, every filter state is left untouched.
    val snapshot = InvestmentFilterStateStore.get(currentFilterScopeKey(book, account)) ?: return
    // Only an account whose id is exactly 0 takes its name and itemName from the snapshot. A real
    // account keeps its own, because the scope key already ties the snapshot to its id.
    if (readAccount(account).id == 0L) {
        writeAccount(account, normalizeAccountForSelector(selectedPayTypeAccountId, readAccount(account).copy(name = snapshot.accountName, itemName = snapshot.accountItemName)))
    }
    // This runs after the account normalization above because that call can write 0 for total
    // aliases. The value stored in the snapshot then overrides it.
    writeSelectedPayTypeAccountId(selectedPayTypeAccountId, snapshot.selectedPayTypeAccountId)
    writeDateType(dateType, snapshot.dateType)
    writeBillType(billType, snapshot.billType)
    writeStartDate(startDate, snapshot.startDate)
    writeEndDate(endDate, snapshot.endDate)
    writePersons(selectedPersons, snapshot.persons)
    writePayPersons(selectedPayPersons, snapshot.payPersons)
    writeItems(selectedItems, snapshot.items)
    writeChecked(selectedConfirmed, snapshot.checked)
    writeShowMore(showMore, snapshot.showMore)
}
