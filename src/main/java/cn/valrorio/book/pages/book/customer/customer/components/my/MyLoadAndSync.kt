/*
 * Loads the current book and brings the customer list's state in line with it, then decides
 * whether list data must be fetched. On the first call, or when the book id differs from the last
 * one seen, it resets filters through resetByBook, reapplies a saved filter snapshot if there is
 * one, applies initialFollowPerson, and scrolls to the top unless a list position was saved. After
 * that, a return from a child route refills the list from cached items before it falls back to a
 * reload. Otherwise a book change, an empty list or a set needsReload flag triggers reload. Header
 * stats are refreshed at the end of every call, and all steps share state through the passed
 * MutableState holders, so the order of the writes matters.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger

/**
 * Must run in a coroutine because it calls LazyListState.scrollToItem, which suspends, and awaits
 * each step in turn.
 */
internal suspend fun myLoadAndSync(
    listUiState: CustomerListUiState,
    preserveFilterState: Boolean,
    initialFollowPerson: MyPersonInfo?,
    filterStateTabType: Int,
    listState: LazyListState,
    onChildReturnConsumed: () -> Unit,
    isLoading: MutableState<Boolean>,
    firstLoading: MutableState<Boolean>,
    bookId: Long,
    book: MutableState<MyBookInfo?>,
    lastBookId: MutableState<Long?>,
    initialized: MutableState<Boolean>,
    simpleMode: Boolean,
    pageState: MyPageState,
    bindMode: Boolean,
    param: MutableState<MyParam>,
    selectedList: MutableState<List<MySelectedFilterItem>>,
    keyword: MutableState<String>,
    dataList: MutableState<List<CustomerListItem>>,
    condition: MutableState<MyCondition?>,
    isShowGoTop: MutableState<Boolean>,
    selected: Boolean,
    barVisible: MutableState<Boolean>,
    latestOnPageBarVisibilityChange: State<(Boolean) -> Unit>,
    latestReturningFromChildRoute: State<Boolean>,
    pendingReload: MutableState<Boolean>,
    needsReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    logger: Logger,
    tipMode: String,
    errIndex: MutableIntState,
    orders: MutableIntState,
    alarmNum: MutableIntState,
) {
    // Clears the first-loading flag before the book fetch when an earlier load has already
    // finished and nothing is loading now.
    if (listUiState.loadedOnce && !isLoading.readIsLoading()) {
        firstLoading.writeFirstLoading(false)
    }
    val info = bookId.fetchBookInfo()
    // The snapshot is keyed by user id, book id and tab type, and it is looked up only when
    // preserving is requested and no explicit follow person was passed, so an explicit person
    // always wins over saved filters.
    val restoredFilterSnapshot = if (preserveFilterState && initialFollowPerson == null) {
        CustomerFilterStateStore.get(getUserService().user.userId, info.bookId, filterStateTabType)
    } else {
        null
    }
    // Book is written before isRoot, fixFollowPersonName and reload read it.
    book.writeBook(info)
    // A null lastBookId never equals a real id, so on the first call this is true; for example
    // lastBookId null and info.bookId 5 gives true.
    val isBookChanged = info.bookId != lastBookId.readLastBookId()
    // Because lastBookId is updated inside this block, a later call with the same book skips the
    // reset.
    if (!initialized.readInitialized() || isBookChanged) {
        initialized.writeInitialized(true)
        lastBookId.writeLastBookId(info.bookId)
        resetByBook(
            simpleMode = simpleMode,
            listUiState = listUiState,
            pageState = pageState,
            bindMode = bindMode,
            book = book,
            param = param,
            selectedList = selectedList,
            keyword = keyword,
            dataList = dataList,
            condition = condition,
            isShowGoTop = isShowGoTop,
            selected = selected,
            barVisible = barVisible,
            latestOnPageBarVisibilityChange = latestOnPageBarVisibilityChange,
            info = info
        )
        // Applied after resetByBook so the restored filters override the reset defaults; link
        // entries are converted to MyLinkInfo first.
        if (restoredFilterSnapshot != null) {
            applyFilter(
                listUiState = listUiState,
                param = param,
                keyword = keyword,
                selectedList = selectedList,
                data = MyFilterResultData(
                    types = restoredFilterSnapshot.types,
                    levels = restoredFilterSnapshot.levels,
                    customerSources = restoredFilterSnapshot.customerSources,
                    links = restoredFilterSnapshot.links.map { linkItem ->
                        MyLinkInfo(bookId = linkItem.bookId, name = linkItem.name)
                    }
                )
            )
            // Blank snapshot fields keep the value already in param, for example a blank dateType
            // leaves the current dateType as it is. The search is copied even when blank, and
            // current goes back to page 1.
            param.writeParam(
                param.readParam().copy(
                    current = 1,
                    followPerson = restoredFilterSnapshot.followPerson.ifBlank { param.readParam().followPerson },
                    followPersonInfo = MyPersonInfo(
                        userId = restoredFilterSnapshot.followPersonInfo.userId,
                        name = restoredFilterSnapshot.followPersonInfo.name.ifBlank { param.readParam().followPersonInfo.name },
                        portrait = restoredFilterSnapshot.followPersonInfo.portrait
                    ),
                    dateType = restoredFilterSnapshot.dateType.ifBlank { param.readParam().dateType },
                    startDate = restoredFilterSnapshot.startDate.ifBlank { param.readParam().startDate },
                    endDate = restoredFilterSnapshot.endDate.ifBlank { param.readParam().endDate },
                    search = restoredFilterSnapshot.search
                )
            )
            // Keeps keyword equal to the restored param.search.
            keyword.writeKeyword(restoredFilterSnapshot.search)
        }
        // Runs only when no snapshot was loaded, since the snapshot lookup is skipped whenever
        // initialFollowPerson is set.
        initialFollowPerson?.let { source ->
            val personInfo = source.copy(name = source.name.trim())
            // A person without user id and with an empty or "all" name means the all-members filter
            val shouldUseAllPerson =
                personInfo.userId == 0L &&
                    (
                        personInfo.name == "" ||
                        personInfo.name == "全部" ||
                        personInfo.name == "全部成员"
                    )
            // Because the name was trimmed, a userId of 0 with a name of only spaces counts as
            // empty and maps to the canonical person named "全部".
            val fallbackPersonInfo = if (shouldUseAllPerson) {
                MyPersonInfo(userId = 0L, name = "全部")
            } else {
                personInfo
            }
            val currentParam = param.readParam()
            param.writeParam(
                currentParam.copy(
                    current = 1,
                    followPerson = if (shouldUseAllPerson) {
                        "全部"
                    } else {
                        // Here this is the trimmed name of the given person.
                        fallbackPersonInfo.name
                    },
                    followPersonInfo = fallbackPersonInfo
                )
            )
        }
        // If a position was saved, it is left in place for the position-restore logic rather than
        // reset.
        val shouldScrollToTopWhenNoSavedPosition = !listUiState.hasSavedPosition
        if (shouldScrollToTopWhenNoSavedPosition) {
            listState.scrollToItem(0)
        }
    }
    // Unlike the reset block, this runs on every call when the page is not in root mode.
    if (!isRoot(simpleMode, bindMode, book, info)) {
        fixFollowPersonName(book, param, info)
    }
    // Cached items refill the list only if it is empty, and the return flag is consumed before the
    // later checks, so the next call takes the normal path.
    if (listUiState.isReturningFromChildRouteNow(latestReturningFromChildRoute)) {
        if (dataList.readDataList().isEmpty() && listUiState.cachedItems.isNotEmpty()) {
            dataList.writeDataList(listUiState.cachedItems)
        }
        onChildReturnConsumed()
        // If the list is still empty, position restore ends; after an earlier load this means an
        // empty result, so only the first-loading flag is cleared, and otherwise a fresh load is
        // needed.
        if (dataList.readDataList().isEmpty()) {
            listUiState.finishPositionRestore()
            if (listUiState.loadedOnce) {
                firstLoading.writeFirstLoading(false)
            } else {
                reload(
                    listState = listState,
                    dataList = dataList,
                    condition = condition,
                    isLoading = isLoading,
                    pendingReload = pendingReload,
                    needsReload = needsReload,
                    refreshing = refreshing,
                    loadingMore = loadingMore,
                    listUiState = listUiState,
                    pageState = pageState,
                    logger = logger,
                    book = book,
                    param = param,
                    tipMode = tipMode,
                    firstLoading = firstLoading,
                    errIndex = errIndex,
                    initiatedByRefresh = false
                )
            }
        }
    } else if (isBookChanged || dataList.readDataList().isEmpty() || needsReload.readNeedsReload()) {
        // Reloads when the book changed, the list is empty, or needsReload was set elsewhere.
        reload(
            listState = listState,
            dataList = dataList,
            condition = condition,
            isLoading = isLoading,
            pendingReload = pendingReload,
            needsReload = needsReload,
            refreshing = refreshing,
            loadingMore = loadingMore,
            listUiState = listUiState,
            pageState = pageState,
            logger = logger,
            book = book,
            param = param,
            tipMode = tipMode,
            firstLoading = firstLoading,
            errIndex = errIndex,
            initiatedByRefresh = false
        )
    }
    // Runs on every call, whichever branch was taken above.
    refreshHeaderStats(
        logger = logger,
        book = book,
        param = param,
        orders = orders,
        alarmNum = alarmNum
    )
}
