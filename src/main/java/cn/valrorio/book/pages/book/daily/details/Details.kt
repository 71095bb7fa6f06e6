/*
 * Shows a daily bookkeeping detail list with totals, filters, a date range and paged bills, all
 * driven by the filter parameters held in bookDailyBillService. A filter change is written to the
 * service first; syncParams then copies the service parameters into the page's Compose state, and
 * loadFirstPage fetches page one with the statistics, while scrolling near the end calls loadMore.
 * Before a child page opens, navigateChild saves filters, bills and scroll position in
 * PageReturnStateStore, and on return the page restores that snapshot and applies results the
 * child left in EventUtil. The MutableState holders are created once in the page and passed to
 * every helper as parameters.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import java.util.Date
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.bookService
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import cn.valrorio.common.components.LoadMore
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.models.DailyPersonFilterRef
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import cn.valrorio.book.pages.home.components.DailyItem

private const val PAGE_SIZE = 20
/**
 * Same start date that applyRouteParams sets as the default and that the header and the date
 * picker treat as having no start date.
 */
private const val DATE_ALL_START = "1945-10-01"
/**
 * Placeholder text the header shows in place of that default start date.
 */
private const val DATE_DISPLAY_EMPTY = "----/--/--"
/**
 * Routes of the child pages this page opens; the functions below pass the same paths as literals.
 */
private const val ROUTE_MULTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_FILTER_ITEMS = "pages/book/common/filter_items/filter_items"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"
private val dailyDetailsLogger = Logger("DailyDetailsPage")
private val dailyDetailsTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

// Entry point that forwards its parameters to the daily details page, leaving the page's
// second parameter at its default.
@Composable
fun Details(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookDailyDetailsDetailsPage(params, onBack = onBack, onNavigate = onNavigate)
}

// Daily bookkeeping details page: restores a returned-to snapshot, loads the bills page by page
// and hosts the date picker and the label picker.
@Composable
fun CashbookDailyDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Every load, pick and scroll-to-top coroutine of the page runs in this scope, and onDispose
    // cancels it when the page leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Held as State so that navigation helpers running later from coroutines and EventUtil
    // listeners call the onNavigate passed in the latest composition, not the one captured when
    // they started.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val labelPickerController = remember { LabelPickerController() }
    // The key ties saved return state to this book and these route params. For book id 12 and a
    // params hash of 345 it is "daily-details|12|345", so reopening with equal params after a
    // child page finds the same snapshot, while different params start fresh.
    val returnStateKey = remember(params) {
        "daily-details|${getBookService().getBookId()}|${params.hashCode()}"
    }
    // Non-null only when a snapshot was stored under this key earlier by navigateChild; every
    // initial value below and the branch taken by the LaunchedEffect depend on it.
    val snapshot = remember(returnStateKey) {
        PageReturnStateStore.take<DailyDetailsReturnSnapshot>(returnStateKey)
    }
    // Each EventUtil channel is scoped by the return key, so two instances of the page opened with
    // different params do not consume each other's picker results.
    val personCallbackId = remember(returnStateKey) { "$returnStateKey|person" }
    val payTypeCallbackId = remember(returnStateKey) { "$returnStateKey|pay-type" }
    val itemCallbackId = remember(returnStateKey) { "$returnStateKey|item" }
    // Restores the first visible row and its pixel offset from the snapshot, or starts at the top
    // on a fresh open.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.listOffset ?: 0,
    )
    // Filters the service held when the page first opened; exitPage writes them back into the
    // service on leave. Taking them from the snapshot on return keeps the original values across
    // any number of child trips instead of capturing filters this page has already changed.
    val backupParams = remember(returnStateKey) {
        snapshot?.backupParams ?: getBookDailyBillService().dailyParams.copyDetailsValue()
    }
    // Set by navigateChild just before a child page opens and cleared by exitPage; onDispose keeps
    // the stored snapshot only while it is true.
    val childNavigationPending = remember { mutableStateOf(false) }
    // Filled from bookService by applyRouteParams; it is saved into the snapshot and sent to the
    // child pages as bookId.
    val currentBookId = remember { mutableStateOf(snapshot?.currentBookId ?: 0L) }
    // Page-side copy of the service filters that the header renders. syncParams overwrites it
    // after each service update, so a filter change belongs in the service, not in this state.
    val queryParams = remember {
        mutableStateOf(snapshot?.queryParams ?: getBookDailyBillService().dailyParams.copyDetailsValue())
    }
    // Text in the search box. Typing changes only this value; the query uses it only once the
    // search is submitted.
    val searchText = remember { mutableStateOf(snapshot?.searchText ?: "") }
    // Removable filter chips, rebuilt from the current filters by buildDetailsSelectedList on each
    // sync.
    val selectedList = remember { mutableStateOf(snapshot?.selectedList ?: emptyList<DetailsDailySelectedTag>()) }
    val statisticsData = remember { mutableStateOf(snapshot?.statisticsData ?: DailyStatisticsData()) }
    val billList = remember { mutableStateOf(snapshot?.billList ?: emptyList<DailyItemData>()) }
    // True while a first-page load runs. loadFirstPage and loadMore both check it so requests do
    // not overlap, and the empty row shows a spinner while it is set.
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Set once a page comes back short or flagged as last; loadMore does nothing while it is true.
    val lastPage = remember { mutableStateOf(snapshot?.lastPage ?: false) }
    // Number of the last page appended to the list; loadMore requests pageNum + 1 and
    // loadFirstPage resets it to 1.
    val pageNum = remember { mutableIntStateOf(snapshot?.pageNum ?: 1) }
    // Picks the footer's end text. It follows lastPage after a successful load and is false after
    // a failed first load.
    val noMoreInDate = remember { mutableStateOf(snapshot?.noMoreInDate ?: false) }
    // Which end of the date range the picker edits; null hides the picker.
    val dateField = remember { mutableStateOf<DateField?>(null) }
    // Bumped on every syncParams and built into each row's key, so a filter change gives every row
    // a new key.
    val refreshToken = remember { mutableIntStateOf(0) }

    // derivedStateOf recomposes its readers only when the boolean flips, not on every pixel of
    // scrolling.
    val lastVisibleReached = remember { derivedStateOf { listState.isScrolledAway() } }
    // True when the last visible row is within the final two list entries; both effects below use
    // it to call loadMore.
    val shouldLoadMore = remember {
        derivedStateOf { listState.hasMoreToLoad(billList) }
    }

    // Keyed on params. A fresh open resets the service filters and loads page one, while a return
    // restores the snapshot and reloads only if a child left a result that changes the filters or
    // asked for a reload.
    LaunchedEffect(params) {
        if (snapshot == null) {
            applyRouteParams(
                params = params,
                bookId = currentBookId,
                dailyParams = queryParams,
                searchKeyword = searchText,
                selectedTags = selectedList,
                selectedFilterCount = refreshToken,
                scope = coroutineScope,
                isInitialLoading = loading,
                isLoadingMore = loadingMore,
                isRefreshing = refreshing,
                pageNum = pageNum,
                billList = billList,
                statistics = statisticsData,
                isLastPage = lastPage,
                isNoMoreInDate = noMoreInDate,
            )
        } else {
            // Back from a child page: restore the filters and apply what the child pages selected.
            getBookDailyBillService().restoreDetailsParams(queryParams.value)
            // restoreDetailsParams runs first so the service holds the snapshot's filters;
            // syncParams then reads them back, keeping service and page state equal and bumping
            // the row keys.
            syncParams(queryParams, searchText, selectedList, refreshToken)
            // consumeSticky takes a result the person picker left under this id.
            // applyPersonSelection returns early when the persons equal the current ones, so an
            // unchanged pick causes no reload.
            EventUtil.consumeSticky(personCallbackId)?.let { payload ->
                applyPersonSelection(
                    queryParams,
                    searchText,
                    selectedList,
                    refreshToken,
                    coroutineScope,
                    loading,
                    loadingMore,
                    refreshing,
                    pageNum,
                    billList,
                    statisticsData,
                    lastPage,
                    noMoreInDate,
                    payload,
                )
            }
            // When several picker results are present, the first reload starts and the later
            // loadFirstPage calls wait until it finishes and then run, so every change is still
            // loaded.
            EventUtil.consumeSticky(payTypeCallbackId)?.let { payload ->
                applyPayTypeSelection(
                    queryParams,
                    searchText,
                    selectedList,
                    refreshToken,
                    coroutineScope,
                    loading,
                    loadingMore,
                    refreshing,
                    pageNum,
                    billList,
                    statisticsData,
                    lastPage,
                    noMoreInDate,
                    payload,
                )
            }
            EventUtil.consumeSticky(itemCallbackId)?.let { payload ->
                applyItemSelection(
                    queryParams,
                    searchText,
                    selectedList,
                    refreshToken,
                    coroutineScope,
                    loading,
                    loadingMore,
                    refreshing,
                    pageNum,
                    billList,
                    statisticsData,
                    lastPage,
                    noMoreInDate,
                    payload,
                )
            }
            // A reload request left under "daily.bills.reload" fetches page one again with the
            // restored filters; without it the snapshot's bills are shown exactly as saved.
            if (EventUtil.consumeSticky("daily.bills.reload") != null) {
                loadFirstPage(
                    scope = coroutineScope,
                    loading = loading,
                    loadingMore = loadingMore,
                    refreshing = refreshing,
                    pageNum = pageNum,
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedTags = selectedList,
                    refreshToken = refreshToken,
                    billList = billList,
                    statistics = statisticsData,
                    lastPage = lastPage,
                    noMoreInDate = noMoreInDate,
                )
            }
        }
    }

    // Runs each time shouldLoadMore changes and loads only when it has turned true, for example
    // when the footer scrolls into view.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            loadMore(
                scope = coroutineScope,
                isInitialLoading = loading,
                isRefreshing = refreshing,
                isLoadingMore = loadingMore,
                isLastPage = lastPage,
                pageNum = pageNum,
                billList = billList,
                isNoMoreInDate = noMoreInDate,
            )
        }
    }

    // Covers the case where shouldLoadMore stays true. After a page is appended on a tall screen
    // the last rows may still be visible, so the flag does not change and the effect above does
    // not run again; this flow fires whenever the last visible index or the item count changes and
    // asks for the next page. loadMore's own guards stop duplicate requests from the two triggers.
    LaunchedEffect(listState) {
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collectLatest {
                if (shouldLoadMore.value) {
                    loadMore(
                        scope = coroutineScope,
                        isInitialLoading = loading,
                        isRefreshing = refreshing,
                        isLoadingMore = loadingMore,
                        isLastPage = lastPage,
                        pageNum = pageNum,
                        billList = billList,
                        isNoMoreInDate = noMoreInDate,
                    )
                }
            }
    }

    // Runs when the page leaves composition, including when a child page replaces it. By then
    // navigateChild has already copied the state into the snapshot, so the resets below do not
    // change what is restored later.
    DisposableEffect(Unit) {
        onDispose {
            coroutineScope.cancel()
            // Resets the paging flags and rebuilds the filter copy, search text and chips from a
            // copy of the current filters.
            noMoreInDate.value = false
            refreshing.value = false
            loadingMore.value = false
            pageNum.intValue = 1
            queryParams.value = queryParams.value.copyDetailsValue()
            searchText.value = queryParams.value.searchVal
            selectedList.value = buildDetailsSelectedList(queryParams.value)
            refreshToken.intValue += 1
            billList.value = emptyList()
            statisticsData.value = DailyStatisticsData()
            lastPage.value = false
            EventUtil.consumeSticky(personCallbackId)
            EventUtil.consumeSticky(payTypeCallbackId)
            EventUtil.consumeSticky(itemCallbackId)
            // The stored snapshot is dropped unless a child page is being opened; leaving the page
            // any other way discards it, so the next open starts fresh.
            if (!childNavigationPending.value) {
                PageReturnStateStore.remove(returnStateKey)
            }
        }
    }

    // The Box stacks the date picker and the label picker over the page column.
    Box(
        modifier = modifier.customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Back goes through exitPage, which puts backupParams back into the service before
            // calling onBack.
            NavBar(
                title = "日常记账明细",
                showBottomBorder = true,
                onBackClick = {
                    exitPage(
                        key = returnStateKey,
                        params = backupParams,
                        onExit = onBack,
                        navigating = childNavigationPending,
                    )
                },
            )

            // Pull-to-refresh uses REFRESH mode: loadFirstPage shows the refresher indicator, or
            // clears it straight away if another load is already running.
            Refresher(
                refreshing = refreshing.value,
                onRefresh = {
                    loadFirstPage(
                        scope = coroutineScope,
                        loading = loading,
                        loadingMore = loadingMore,
                        refreshing = refreshing,
                        pageNum = pageNum,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedTags = selectedList,
                        refreshToken = refreshToken,
                        billList = billList,
                        statistics = statisticsData,
                        lastPage = lastPage,
                        noMoreInDate = noMoreInDate,
                        mode = LoadMode.REFRESH,
                    )
                },
                modifier = Modifier.weight(1f).background(colorResource(R.color.color_F0F0F0)),
            ) {
                // All list state and actions are handed over as parameters; renderContent
                // remembers no state of its own.
                renderContent(
                    listState = listState,
                    labelPickerController = labelPickerController,
                    coroutineScope = coroutineScope,
                    returnStateKey = returnStateKey,
                    backupParams = backupParams,
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedList = selectedList,
                    refreshToken = refreshToken,
                    loading = loading,
                    loadingMore = loadingMore,
                    refreshing = refreshing,
                    pageNum = pageNum,
                    billList = billList,
                    statisticsData = statisticsData,
                    lastPage = lastPage,
                    noMoreInDate = noMoreInDate,
                    currentBookId = currentBookId,
                    childNavigationPending = childNavigationPending,
                    dateField = dateField,
                    lastVisibleReached = lastVisibleReached,
                    currentOnNavigate = currentOnNavigate,
                    personCallbackId = personCallbackId,
                    payTypeCallbackId = payTypeCallbackId,
                    itemCallbackId = itemCallbackId,
                )
            }
        }

        // Read once into a local so the null check and the start-or-end test see the same value
        // within this composition.
        val currentField = dateField.value
        if (currentField != null) {
            val isStart = currentField == DateField.START
            val currentParams = queryParams.value
            // A start date of 1945-10-01 is shown as empty.
            val currentValue = if (isStart) {
                currentParams.startDate.takeUnless { it == "1945-10-01" } ?: ""
            } else {
                currentParams.endDate
            }
            // With no end date, or with the default start date, the picker opens on today's date.
            val initialDate = currentValue.ifBlank {
                DateUtils.formatDate(Date())
            }
            // Years offered run from 1999 to one past whatever currentYear() returns.
            val startYear = 1999
            val endYear = currentYear() + 1
            // Confirm applies the date and closes the picker through onDatePicked; cancel and hide
            // only clear dateField and leave the filters unchanged.
            DatePickerSingle(
                onConfirm = { result ->
                    onDatePicked(
                        isStart = isStart,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        refreshToken = refreshToken,
                        coroutineScope = coroutineScope,
                        loading = loading,
                        loadingMore = loadingMore,
                        refreshing = refreshing,
                        pageNum = pageNum,
                        billList = billList,
                        statisticsData = statisticsData,
                        lastPage = lastPage,
                        noMoreInDate = noMoreInDate,
                        dateField = dateField,
                        result = result,
                    )
                },
                value = initialDate,
                startYear = startYear,
                endYear = endYear,
                onCancel = { dateField.value = null },
                onHide = { dateField.value = null },
            )
        }

        // Shows whatever labelPickerController opens, such as the sale-type choice built in
        // onSaleTypePick.
        LabelPicker(controller = labelPickerController)
    }
}

/**
 * Signature of onNavigate: a route path followed by its argument map.
 */
private typealias NavigateAction = (String, Map<String, Any?>) -> Unit
private typealias ExitPageAction = () -> Unit

// The list under the pull-to-refresh: the header with the totals and filters, the bills and the
// load-more footer, with a to-top button once the list is scrolled away.
@Composable
private fun renderContent(
    listState: LazyListState,
    labelPickerController: LabelPickerController,
    coroutineScope: CoroutineScope,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    currentBookId: MutableState<Long>,
    childNavigationPending: MutableState<Boolean>,
    dateField: MutableState<DateField?>,
    lastVisibleReached: State<Boolean>,
    currentOnNavigate: State<NavigateAction>,
    personCallbackId: String,
    payTypeCallbackId: String,
    itemCallbackId: String,
) {
    // The Box lets the to-top button sit over the bottom-right corner of the list.
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // The header is item 0, so bills take indices 1 to n and the footer n + 1;
            // hasMoreToLoad counts on this layout.
            item(key = "daily_details_header") {
                DailyDetailsHeader(
                    statisticsData = statisticsData.value,
                    queryParams = queryParams.value,
                    searchText = searchText.value,
                    selectedList = selectedList.value,
                    onSaleTypePick = SaleTypePickAction(labelPickerController, queryParams, searchText, selectedList, refreshToken, coroutineScope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate),
                    onPersonPick = {
                        CashbookDailyDetailsDetailsPageOnPersonPick(coroutineScope, personCallbackId, queryParams, searchText, selectedList, refreshToken, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, currentBookId, returnStateKey, backupParams, listState, childNavigationPending, currentOnNavigate)
                    },
                    onPayTypePick = {
                        CashbookDailyDetailsDetailsPageOnPayTypePick(payTypeCallbackId, queryParams, searchText, selectedList, refreshToken, coroutineScope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, currentBookId, returnStateKey, backupParams, listState, childNavigationPending, currentOnNavigate)
                    },
                    onItemPick = {
                        cashbookDailyDetailsDetailsPageOnItemPick(coroutineScope, itemCallbackId, queryParams, searchText, selectedList, refreshToken, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, currentBookId, returnStateKey, backupParams, listState, childNavigationPending, currentOnNavigate)
                    },
                    onSearchChange = { searchText.value = it },
                    onSearchSubmit = {
                        cashbookDailyDetailsDetailsPageOnSearchSubmit(searchText, queryParams, selectedList, refreshToken, coroutineScope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate)
                    },
                    onStartDatePick = { dateField.value = DateField.START },
                    onEndDatePick = { dateField.value = DateField.END },
                    onRemoveSelected = { tag ->
                        cashbookDailyDetailsDetailsPageRemoveSelected(queryParams, searchText, selectedList, refreshToken, coroutineScope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, tag.type)
                    },
                    onClearSelected = {
                        cashbookDailyDetailsDetailsPageClearSelected(queryParams, searchText, selectedList, refreshToken, coroutineScope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate)
                    },
                )
            }
            // With no bills the list holds only the header and the empty row, which shows a
            // spinner during the first load and an empty image otherwise.
            if (billList.value.isEmpty()) {
                item(key = "daily_details_empty") { DailyDetailsEmptyItem(loading) }
            } else {
                val bills = billList.value
                // Keys combine the index with refreshToken, so after a filter sync every row is
                // composed anew instead of being matched to an old row at the same index.
                itemsIndexed(bills, key = { index, bill -> bill.dailyDetailsItemKeyFor(refreshToken, index) }) { _, bill ->
                    DailyItem(
                        item = bill,
                        onItemClick = OpenBillDetailAction(bill, coroutineScope, returnStateKey, backupParams, listState, currentBookId, queryParams, searchText, selectedList, statisticsData, billList, lastPage, pageNum, noMoreInDate, childNavigationPending, currentOnNavigate),
                    )
                }
                // LoadMore gets the in-progress text and the end message that detailsLoadingText
                // picks from noMoreInDate.
                item { LoadMore(loading = loadingMore.value, loadingText = listOf("正在拼命拉取...", detailsLoadingText(noMoreInDate.value))) }
            }
        }
        // Appears once the list is past the first row or at least 100 px into it.
        if (lastVisibleReached.value) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 90.dp)
                    .size(45.dp)
                    .clickable { scrollToTopAction(coroutineScope, listState) },
            )
        }
    }
}

// Applies the picked date to the start or the end of the range, then closes the picker.
private fun onDatePicked(
    isStart: Boolean,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    coroutineScope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    dateField: MutableState<DateField?>,
    result: DatePickerSingleResult,
) {
    // A blank result.date is ignored by both date updaters, though the picker still closes below.
    if (isStart) {
        cashbookDailyDetailsDetailsPageUpdateStartDate(queryParams, searchText, selectedList, refreshToken, coroutineScope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, result.date)
    } else {
        cashbookDailyDetailsDetailsPageUpdateEndDate(queryParams, searchText, selectedList, refreshToken, coroutineScope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, result.date)
    }
    dateField.value = null
}


private val noOpAction: () -> Unit = {}

private val ignoreAction: NavigateAction = { _, _ -> }

/**
 * Reads the transient Composable navigation guard.
 */
private fun readNavigating(navigating: MutableState<Boolean>) = navigating.value

/**
 * Updates the transient Composable navigation guard.
 */
private fun writeNavigating(navigating: MutableState<Boolean>, value: Boolean) {
    navigating.value = value
}

/**
 * Reads the snapshot key kept in the return state.
 */
private fun readSnapshotKey(snapshotKey: MutableState<Long>) = snapshotKey.value

/**
 * Updates the snapshot key kept in the return state.
 */
private fun writeSnapshotKey(snapshotKey: MutableState<Long>, value: Long) {
    snapshotKey.value = value
}

/**
 * Reads the Composable query parameter mirror.
 */
private fun readQueryParams(queryParams: MutableState<DailyFilterParams>) = queryParams.value

/**
 * Reads the Composable search text mirror.
 */
private fun readSearchText(searchText: MutableState<String>) = searchText.value

/**
 * Reads the Composable filter tag mirror.
 */
private fun readSelectedTags(selectedTags: MutableState<List<DetailsDailySelectedTag>>) = selectedTags.value

/**
 * Reads the Composable statistics data.
 */
private fun readStatistics(statistics: MutableState<DailyStatisticsData>) = statistics.value

/**
 * Reads the Composable visible bill list.
 */
private fun readBillList(billList: MutableState<List<DailyItemData>>) = billList.value

/**
 * Reads the Composable first-page loading flag.
 */
private fun readLoading(loading: MutableState<Boolean>) = loading.value

/**
 * Updates the Composable first-page loading flag.
 */
private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

/**
 * Reads the Composable pull-to-refresh loading flag.
 */
private fun readRefreshing(refreshing: MutableState<Boolean>) = refreshing.value

/**
 * Updates the Composable pull-to-refresh loading flag.
 */
private fun writeRefreshing(refreshing: MutableState<Boolean>, value: Boolean) {
    refreshing.value = value
}

/**
 * Reads the Composable load-more flag.
 */
private fun readLoadingMore(loadingMore: MutableState<Boolean>) = loadingMore.value

/**
 * Updates the Composable load-more flag.
 */
private fun writeLoadingMore(loadingMore: MutableState<Boolean>, value: Boolean) {
    loadingMore.value = value
}

/**
 * Reads the Composable no-more-data flag.
 */
private fun readLastPage(lastPage: MutableState<Boolean>) = lastPage.value

/**
 * Updates the Composable no-more-data flag.
 */
private fun writeLastPage(lastPage: MutableState<Boolean>, value: Boolean) {
    lastPage.value = value
}

/**
 * Reads the Composable current page number for list requests.
 */
private fun readPageNum(pageNum: MutableIntState) = pageNum.intValue

/**
 * Reads the Composable no-more-data-in-date flag.
 */
private fun readNoMoreInDate(noMoreInDate: MutableState<Boolean>) = noMoreInDate.value

/**
 * Updates the Composable no-more-data-in-date flag.
 */
private fun writeNoMoreInDate(noMoreInDate: MutableState<Boolean>, value: Boolean) {
    noMoreInDate.value = value
}

/**
 * Reads the Composable date-field mirror.
 */
private fun readDateField(dateField: MutableState<DateField>) = dateField.value

/**
 * Reads the Composable refresh token that is bumped whenever the filters sync.
 */
private fun readRefreshToken(refreshToken: MutableIntState) = refreshToken.intValue

private fun writeQueryParams(queryParams: MutableState<DailyFilterParams>, value: DailyFilterParams) { queryParams.value = value }

private fun writeSearchText(searchText: MutableState<String>, value: String) { searchText.value = value }

private fun writeSelectedTags(selectedTags: MutableState<List<DetailsDailySelectedTag>>, value: List<DetailsDailySelectedTag>) { selectedTags.value = value }

private fun writeRefreshToken(refreshToken: MutableIntState, value: Int) { refreshToken.intValue = value }

private fun writePageNum(pageNum: MutableIntState, value: Int) { pageNum.intValue = value }

private fun writeBillList(billList: MutableState<List<DailyItemData>>, value: List<DailyItemData>) { billList.value = value }

private fun writeStatistics(statistics: MutableState<DailyStatisticsData>, value: DailyStatisticsData) { statistics.value = value }

/**
 * Checks whether the list has scrolled away from the top.
 */
private fun LazyListState.isScrolledAway(): Boolean {
    // Example: still on the header at an offset of 99 px gives false; 100 px, or any later first
    // row, gives true.
    return firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset >= 100
}

/**
 * Checks whether the last visible item is close enough to the end to load more data.
 */
private fun LazyListState.hasMoreToLoad(bills: MutableState<List<DailyItemData>>): Boolean {
    // No visible items, as before the first layout, means nothing is loaded.
    val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return false
    // With the header, 20 bills and the footer there are 22 items, so loading starts once the last
    // visible index reaches 20, the final bill. An empty list never triggers, since its only rows
    // are the header and the empty row.
    return readBillList(bills).isNotEmpty() && last.index >= layoutInfo.totalItemsCount - 2
}

/**
 * Saves the filters, the loaded list and the scroll position for returning to this page.
 */
private fun saveReturnState(
    key: String,
    params: DailyFilterParams,
    listState: LazyListState,
    snapshotKey: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    statistics: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>
) {
    // Filters and lists are copied into new instances, so later writes to the page state or the
    // service, including the resets in onDispose, leave the stored snapshot as it was. The
    // statistics object is stored as it is.
    PageReturnStateStore.put(
        key,
        DailyDetailsReturnSnapshot(
            backupParams = params.copyDetailsValue(),
            currentBookId = readSnapshotKey(snapshotKey),
            queryParams = readQueryParams(queryParams).copyDetailsValue(),
            searchText = readSearchText(searchText),
            selectedList = readSelectedTags(selectedTags).toList(),
            statisticsData = readStatistics(statistics),
            billList = readBillList(billList).toList(),
            lastPage = readLastPage(lastPage),
            pageNum = readPageNum(pageNum),
            noMoreInDate = readNoMoreInDate(noMoreInDate),
            listIndex = listState.firstVisibleItemIndex,
            listOffset = listState.firstVisibleItemScrollOffset,
        ),
    )
}

/**
 * Stores the return state before navigating to a child page.
 */
private fun navigateChild(
    key: String,
    params: DailyFilterParams,
    listState: LazyListState,
    snapshotKey: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    statistics: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>,
    navigating: MutableState<Boolean>,
    navigateAction: State<NavigateAction>,
    route: String,
    args: Map<String, Any?>
) {
    // Saving comes first so the snapshot holds the state as the user left it, scroll position
    // included.
    saveReturnState(
        key = key,
        params = params,
        listState = listState,
        snapshotKey = snapshotKey,
        queryParams = queryParams,
        searchText = searchText,
        selectedTags = selectedTags,
        statistics = statistics,
        billList = billList,
        lastPage = lastPage,
        pageNum = pageNum,
        noMoreInDate = noMoreInDate,
    )
    // The flag must be set before navigating, because navigation may dispose this page and
    // onDispose reads the flag to decide whether to keep the snapshot.
    writeNavigating(navigating, true)
    navigateAction.value(route, args)
}

/**
 * Drops the saved return state on a real exit, restores the service filter parameters and leaves the page.
 */
private fun exitPage(
    key: String,
    params: DailyFilterParams,
    onExit: ExitPageAction,
    navigating: MutableState<Boolean>
) {
    // Clearing the flag and removing the entry together make sure no later open restores this
    // snapshot.
    writeNavigating(navigating, false)
    PageReturnStateStore.remove(key)
    // Puts back the filters from when the page first opened, so the service again holds the values
    // it had before this page changed them.
    bookDailyBillService.restoreDetailsParams(params)
    onExit.invoke()
}

/**
 * Copies the service parameters into Composable state and bumps the refresh token.
 */
private fun syncParams(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState
) {
    // The service is the source: values are copied out with new lists, so edits to the page copy
    // do not reach the service's own lists.
    val current = bookDailyBillService.dailyParams.copyDetailsValue()
    writeQueryParams(queryParams, current)
    writeSearchText(searchText, current.searchVal)
    writeSelectedTags(selectedTags, buildDetailsSelectedList(current))
    // Incrementing the token changes every row key in the list on the next composition.
    writeRefreshToken(refreshToken, readRefreshToken(refreshToken) + 1)
}

/**
 * Persists filter mutations in the service then synchronizes the page Composable state.
 */
private fun updateParams(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    changes: Map<String, Any?>
) {
    // The service applies the changes first and the page state is then rebuilt from it, so both
    // hold the same filters after this call.
    bookDailyBillService.updateDailyParams(changes)
    syncParams(queryParams, searchText, selectedTags, refreshToken)
}

/**
 * Loads and replaces the first page of bills together with the statistics.
 */
private fun loadFirstPage(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statistics: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    mode: LoadMode = LoadMode.NORMAL
) {
    // Defers this load while another first-page load or a load-more is running; a refresh is
    // dropped instead and must still clear its indicator here, because the finally block below
    // never runs on this path.
    if (readLoading(loading) || readLoadingMore(loadingMore)) {
        if (mode == LoadMode.REFRESH) {
            writeRefreshing(refreshing, false)
        } else {
            // Runs again once the running load ends, so filters changed meanwhile are still loaded.
            scope.launch {
                snapshotFlow { readLoading(loading) || readLoadingMore(loadingMore) }.first { !it }
                loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedTags, refreshToken, billList, statistics, lastPage, noMoreInDate, mode)
            }
        }
        return
    }
    // Loading is marked before the coroutine starts, so another call in the same frame already
    // sees it and is deferred.
    writeLoading(loading, true)
    if (mode == LoadMode.REFRESH) {
        writeRefreshing(refreshing, true)
    }
    // DIALOG mode also shows the Uni loading overlay, which the finally block hides again.
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    // The coroutine runs in the page scope, which onDispose cancels.
    scope.launch {
        try {
            // The page number and the service's pageIndex are reset before the fetch; updateParams
            // also syncs the page filters again and bumps the row keys.
            writePageNum(pageNum, 1)
            updateParams(queryParams, searchText, selectedTags, refreshToken, mapOf("pageIndex" to 1))
            // The list and the statistics are fetched one after the other on the IO dispatcher.
            val payload = withContext(Dispatchers.IO) {
                val list = bookDailyBillService.getDailyList(1, DETAILS_PAGE_SIZE)
                val stats = bookDailyBillService.getDailyStatistics()
                list to stats
            }
            // The list is replaced, not merged, with the first page sorted by
            // sortDailyDetailsBills.
            writeBillList(billList, payload.first.list.sortDailyDetailsBills())
            writeStatistics(statistics, payload.second)
            // Example: 13 bills returned with lastPage false still set lastPage true because 13 <
            // 20; exactly 20 with lastPage false leave paging open.
            writeLastPage(lastPage, payload.first.lastPage || payload.first.list.size < DETAILS_PAGE_SIZE)
            // noMoreInDate follows lastPage, so a list that is fully loaded shows the end text
            // about all viewable bills.
            writeNoMoreInDate(noMoreInDate, readLastPage(lastPage))
        } catch (error: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] loadFirstPage error", error.message)
            // On failure the list and statistics are emptied and paging stops; noMoreInDate false
            // picks the date-range end text. Cancelling the scope also lands here, since
            // CancellationException is an Exception.
            writeBillList(billList, emptyList())
            writeStatistics(statistics, DailyStatisticsData())
            writeLastPage(lastPage, true)
            writeNoMoreInDate(noMoreInDate, false)
        } finally {
            // All three flags are cleared here, loadingMore included, so a deferred load waiting
            // for them can start.
            writeLoading(loading, false)
            writeRefreshing(refreshing, false)
            writeLoadingMore(loadingMore, false)
            if (mode == LoadMode.DIALOG) {
                Uni.hideLoading()
            }
        }
    }
}

/**
 * Page size for both first-page and load-more requests, and the limit below which a page counts as
 * the last one.
 */
private val DETAILS_PAGE_SIZE = 20


/**
 * Appends the next page of bills. It does nothing while a first-page load, a refresh or another
 * load-more runs, or once the last page is reached, so the two scroll triggers can call it freely.
 * The flag is set before launching; the next page is fetched on the IO dispatcher, merged with the
 * current rows by mergeDetailsBills and sorted again. pageNum advances only on success, so after a
 * failure the next trigger asks for the same page, and errors are only logged with the list left
 * unchanged.
 */
private fun loadMore(
    scope: CoroutineScope,
    isInitialLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    isNoMoreInDate: MutableState<Boolean>
) {
    if (
        isInitialLoading.value ||
        isRefreshing.value ||
        isLoadingMore.value ||
        isLastPage.value
    ) {
        return
    }

    isLoadingMore.value = true
    scope.launch {
        try {
            // Example: with pages 1 and 2 loaded pageNum is 2, so page 3 is requested.
            val nextPage = pageNum.value + 1
            val result = withContext(Dispatchers.IO) { bookDailyBillService.getDailyList(nextPage, DETAILS_PAGE_SIZE) }
            billList.value = mergeDetailsBills(billList.value, result.list).sortDailyDetailsBills()
            pageNum.value = nextPage
            // A page of 7 bills ends paging even when the service does not flag it as the last
            // one.
            isLastPage.value = result.lastPage || result.list.size < DETAILS_PAGE_SIZE
            isNoMoreInDate.value = isLastPage.value
        } catch (e: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] loadMore error", e.message)
        } finally {
            isLoadingMore.value = false
        }
    }
}

/**
 * Prepares a fresh open: reads the book id, resets the service filters to defaults, lays the
 * route's filters over them and loads page one. With a book id of zero or less it only shows a
 * toast, leaving the list empty and the service filters as they were.
 */
private fun applyRouteParams(
    params: Map<String, Any?>,
    bookId: MutableState<Long>,
    dailyParams: MutableState<DailyFilterParams>,
    searchKeyword: MutableState<String>,
    selectedTags: MutableState<List<DetailsDailySelectedTag>>,
    selectedFilterCount: MutableIntState,
    scope: CoroutineScope,
    isInitialLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statistics: MutableState<DailyStatisticsData>,
    isLastPage: MutableState<Boolean>,
    isNoMoreInDate: MutableState<Boolean>
) {
    bookId.value = bookService.bookId
    if (bookId.value <= 0L) {
        Uni.showToast("账本信息异常")
        return
    }

    // Defaults: every sale type, no persons, items, approvals, pay types or links, an empty
    // search, and a range from the default start date, which the header shows as a placeholder, to
    // today.
    bookDailyBillService.resetDailyParams()
    bookDailyBillService.updateDailyParams(
        mapOf(
            "checkDate" to false,
            "pageIndex" to 1,
            "dateType" to "收支日期",
            "saleType" to "全部",
            "persons" to emptyList<Any>(),
            "item" to emptyList<Any>(),
            "appr" to emptyList<Any>(),
            "payType" to emptyList<Any>(),
            "links" to emptyList<Any>(),
            "searchVal" to "",
            "startDate" to "1945-10-01",
            "endDate" to DateUtils.formatDate(Date())
        )
    )
    // Route parameters may be nested under "param"; otherwise the whole map is used.
    val routeParams = params["param"].asMap() ?: params
    // Route values are written over the defaults, so any key the route lacks keeps its default.
    applyDetailsRouteParams(routeParams)
    syncParams(dailyParams, searchKeyword, selectedTags, selectedFilterCount)

    // NORMAL mode: neither the loading overlay nor the refresher indicator is shown.
    loadFirstPage(
        scope,
        isInitialLoading,
        isRefreshing,
        isLoadingMore,
        pageNum,
        dailyParams,
        searchKeyword,
        selectedTags,
        selectedFilterCount,
        billList,
        statistics,
        isLastPage,
        isNoMoreInDate
    )
}

/**
 * Opens the bill edit page for one bill through navigateChild, so the return snapshot is saved
 * first. It passes the service's current date range, the bill either as billValue when a loaded
 * detail is given or as the row's route map, the resolved id and whether the detail was already
 * loaded.
 */
private fun openDailyCreatePage(
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    currentBookId: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    statisticsData: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<NavigateAction>,
    bill: DailyItemData,
    billId: Long = 0L,
    billValue: Any? = null,
    detailLoaded: Boolean = false
) {
    // A non-positive billId falls back to the bill's own id.
    val resolvedBillId = (if (billId <= 0L) null else billId)
        ?: bill.billId.toLongOrNull().orZero()
    // Dates come from the service here, while the raw-detail branch of openBillDetail reads them
    // from queryParams; after updateParams the two hold the same values.
    val currentParams = bookDailyBillService.dailyParams
    navigateChild(
        returnStateKey,
        backupParams,
        listState,
        currentBookId,
        queryParams,
        searchText,
        selectedList,
        statisticsData,
        billList,
        lastPage,
        pageNum,
        noMoreInDate,
        childNavigationPending,
        latestOnNavigate,
        "pages/book/daily/create/create",
        mapOf(
            "title" to "修改账单",
            "from" to "明细",
            "goHome" to false,
            "startDate" to currentParams.startDate,
            "endDate" to currentParams.endDate,
            "bill" to (billValue ?: bill.toDetailsRouteMap()),
            "billId" to resolvedBillId,
            "detailLoaded" to detailLoaded
        )
    )
}


private const val BILL_KEY = "bill"
private const val DETAIL_LOADED_KEY = "detailLoaded"

/**
 * Opens a tapped bill for editing. A row without a usable id goes straight to the edit page with
 * the row's data. Otherwise the detail is fetched on the IO dispatcher behind the Uni loading
 * overlay, and the result picks one of four ways to open the edit page; any exception falls back
 * to the row's data after a network-error toast, and the finally block hides the overlay whichever
 * path is taken.
 */
internal fun openBillDetail(
    scope: CoroutineScope,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    currentBookId: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    statisticsData: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    data: DailyItemData,
) {
    // Hides the keyboard before the page is left.
    Uni.hideKeyboard()
    val billId = data.billId.toLongOrNull().orZero()
    // Refund entries load the refund bill instead of the original one.
    val targetBillId = if (data.refund == 1 && data.refundId > 0) data.refundId.toLong() else billId
    // Example: a row with billId "0" and no refund gives 0 and opens the edit page without a
    // fetch; a refund row with refundId 58 fetches bill 58 instead of its own.
    if (targetBillId <= 0) {
        openDailyCreatePage(
            returnStateKey = returnStateKey,
            backupParams = backupParams,
            listState = listState,
            currentBookId = currentBookId,
            queryParams = queryParams,
            searchText = searchText,
            selectedList = selectedList,
            statisticsData = statisticsData,
            billList = billList,
            lastPage = lastPage,
            pageNum = pageNum,
            noMoreInDate = noMoreInDate,
            childNavigationPending = childNavigationPending,
            latestOnNavigate = latestOnNavigate,
            bill = data,
        )
        return
    }

    scope.launch {
        // The overlay appears only once the coroutine starts, and the finally block below hides it
        // on every path.
        Uni.showLoading()
        try {
            val result = withContext(Dispatchers.IO) {
                loadDailyDetail(targetBillId)
            }
            val bill = result.bill
            val raw = result.raw
            // Branches in order: a successful load with raw data passes the raw detail and marks
            // it loaded; a success with only a parsed bill passes that bill; raw data without
            // success still opens with the raw detail marked loaded; anything else opens with the
            // row.
            when {
                // bill ?: data keeps a bill object for the id fallback, while raw is what the edit
                // page receives as its bill.
                result.success && raw != null -> openDailyCreatePage(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    bill ?: data,
                    targetBillId,
                    raw,
                    detailLoaded = true,
                )
                // With a parsed bill but no raw data, the edit page gets that bill's route map and
                // detailLoaded stays false.
                result.success && bill != null -> openDailyCreatePage(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    bill,
                    targetBillId,
                )
                // Builds the arguments inline instead of through openDailyCreatePage and takes the
                // dates from queryParams.
                raw != null -> navigateChild(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    "pages/book/daily/create/create",
                    mapOf(
                        "title" to "修改账单",
                        "from" to "明细",
                        "goHome" to false,
                        "startDate" to queryParams.value.startDate,
                        "endDate" to queryParams.value.endDate,
                        BILL_KEY to raw,
                        "billId" to targetBillId,
                        DETAIL_LOADED_KEY to true,
                    ),
                )
                else -> {
                    // The service message is shown only when it has text; the edit page opens
                    // either way.
                    if (result.msg.isNotBlank()) {
                        Uni.showFailToast(result.msg)
                    }
                    // The fallback passes the row's own billId, not targetBillId, so a refund row
                    // opens with the original bill's id.
                    openDailyCreatePage(
                        returnStateKey,
                        backupParams,
                        listState,
                        currentBookId,
                        queryParams,
                        searchText,
                        selectedList,
                        statisticsData,
                        billList,
                        lastPage,
                        pageNum,
                        noMoreInDate,
                        childNavigationPending,
                        latestOnNavigate,
                        data,
                        billId = billId,
                    )
                }
            }
        } catch (e: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] open detail error", e.message)
            Uni.showFailToast("网络异常，请重试")
            openDailyCreatePage(
                returnStateKey,
                backupParams,
                listState,
                currentBookId,
                queryParams,
                searchText,
                selectedList,
                statisticsData,
                billList,
                lastPage,
                pageNum,
                noMoreInDate,
                childNavigationPending,
                latestOnNavigate,
                data,
                billId = billId,
            )
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Opens the label picker with the choices all, expense and income, preselecting the current sale
 * type. Confirming the current type does nothing; a different one writes saleType with pageIndex 1
 * to the service and reloads page one behind the loading overlay.
 */
internal fun onSaleTypePick(
    controller: LabelPickerController,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
) {
    Uni.hideKeyboard()
    val options = listOf("全部", "支出", "收入")
    // An unknown saleType gives indexOf -1, raised to 0 so the picker starts on the first choice.
    val selected = options.indexOf(queryParams.value.saleType).coerceAtLeast(0)
    controller.open(
        LabelPickerOptions(
            data = options.map { PickerItem(label = it, value = it) },
            value = listOf(selected),
            onConfirm = { result: PickerResult ->
                if (result.label != queryParams.value.saleType) {
                    updateParams(
                        queryParams,
                        searchText,
                        selectedList,
                        pageNum,
                        mapOf("saleType" to result.label, "pageIndex" to 1),
                    )
                    // DIALOG mode, so the Uni loading overlay covers the reload.
                    loadFirstPage(
                        scope,
                        lastPage,
                        noMoreInDate,
                        childNavigationPending,
                        pageCounter,
                        queryParams,
                        searchText,
                        selectedList,
                        pageNum,
                        billList,
                        statisticsData,
                        dialogOpen,
                        pageLoading,
                        mode = LoadMode.DIALOG,
                    )
                }
            },
        ),
    )
}

/**
 * Applies a person-picker result: the payload is turned into a persons list and, when that list
 * differs from the current persons, written to the service with pageIndex 1 before page one
 * reloads behind the loading overlay. The page reaches it from both the EventUtil listener and the
 * sticky check on return.
 */
private fun applyPersonSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    value: Any?,
) {
    val persons = value.toDailyPersonList()
    // Lists are compared with ==, element by element, so a result equal to the current persons
    // causes no request.
    if (persons == queryParams.value.persons) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf("persons" to persons, "pageIndex" to 1),
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        pageCounter,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        dialogOpen,
        pageLoading,
        mode = LoadMode.DIALOG,
    )
}

/**
 * Applies a pay-type picker result the same way as the person result: converted to a string list,
 * skipped when equal to the current payType, otherwise written with pageIndex 1 and reloaded in
 * DIALOG mode.
 */
private fun applyPayTypeSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    value: Any?,
) {
    val payTypes = value.asStringList()
    // An equal list, for example the same accounts picked again in the same order, returns without
    // a reload.
    if (queryParams.value.payType == payTypes) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf("payType" to payTypes, "pageIndex" to 1),
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        pageCounter,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        dialogOpen,
        pageLoading,
        mode = LoadMode.DIALOG,
    )
}

/**
 * Applies an item-picker result: the payload map gives one item name, which becomes the whole item
 * filter, and page one reloads when that filter changed.
 */
private fun applyItemSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    value: Any?,
) {
    val item = value.asMap()
    val itemName = item?.get("itemName").asString(item?.get("name").asString()).trim()
    // Example: itemName " Rent " gives ["Rent"]; a blank or missing name gives an empty list,
    // which clears the item filter.
    val itemList = if (itemName.isBlank()) emptyList() else listOf(itemName)
    if (queryParams.value.item == itemList) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf("item" to itemList, "pageIndex" to 1),
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        pageCounter,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        dialogOpen,
        pageLoading,
        mode = LoadMode.DIALOG,
    )
}


/**
 * Fetches the person list first, then subscribes a one-shot listener on the person callback id and
 * opens the multi-contact page with all persons, the current selection and that id as "event". If
 * the fetch fails, no listener is set and no page opens; only a failure toast is shown.
 */
fun CashbookDailyDetailsDetailsPageOnPersonPick(
    scope: CoroutineScope,
    personCallbackId: String,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    currentBookId: MutableState<Long>,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            val list = withContext(Dispatchers.IO) { bookDailyBillService.getDailyPersons() }
            // Drop any stale listener and sticky result before subscribing for the picker's result
            EventUtil.off(personCallbackId)
            EventUtil.consumeSticky(personCallbackId)
            // The listener applies the result and then unsubscribes itself, so one visit to the
            // picker applies at most one result through it.
            EventUtil.on(personCallbackId) { data ->
                applyPersonSelection(
                    queryParams,
                    searchText,
                    selectedList,
                    refreshToken,
                    scope,
                    loading,
                    loadingMore,
                    refreshing,
                    pageNum,
                    billList,
                    statisticsData,
                    lastPage,
                    noMoreInDate,
                    data
                )
                EventUtil.off(personCallbackId)
            }
            // navigateChild runs on the coroutine after the fetch, so the snapshot records the
            // scroll position at that moment.
            navigateChild(
                returnStateKey,
                backupParams,
                listState,
                currentBookId,
                queryParams,
                searchText,
                selectedList,
                statisticsData,
                billList,
                lastPage,
                pageNum,
                noMoreInDate,
                childNavigationPending,
                latestOnNavigate,
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to "选择收/付款人",
                    "itemList" to list.map { it.toRouteMap() },
                    "curList" to queryParams.value.persons.map { it.toRouteMap() },
                    "event" to personCallbackId,
                    "bookId" to currentBookId.value
                )
            )
        } catch (e: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] onPersonPick error", e.message)
            Uni.showFailToast("加载收/付款人失败")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Unlike the person and item pickers, nothing is fetched: the listener is set and the filter-items
 * page opens at once with the current payType list, passing the id under "callbackId".
 */
fun CashbookDailyDetailsDetailsPageOnPayTypePick(
    callbackId: String,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    currentBookId: MutableState<Long>,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    // off and consumeSticky clear any listener or result left over from an earlier visit before
    // subscribing again.
    EventUtil.off(callbackId)
    EventUtil.consumeSticky(callbackId)
    EventUtil.on(callbackId) { data ->
        applyPayTypeSelection(
            queryParams,
            searchText,
            selectedList,
            refreshToken,
            scope,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            billList,
            statisticsData,
            lastPage,
            noMoreInDate,
            data
        )
        EventUtil.off(callbackId)
    }
    navigateChild(
        returnStateKey,
        backupParams,
        listState,
        currentBookId,
        queryParams,
        searchText,
        selectedList,
        statisticsData,
        billList,
        lastPage,
        pageNum,
        noMoreInDate,
        childNavigationPending,
        latestOnNavigate,
        "pages/book/common/filter_items/filter_items",
        mapOf(
            "type" to "payType",
            "title" to "选择收支账户",
            "items" to queryParams.value.payType,
            "bookId" to currentBookId.value,
            "callbackId" to callbackId
        )
    )
}


/**
 * Fetches the items for the current date range first; an empty list or a failed fetch shows the
 * same toast and opens nothing. Otherwise it sets a one-shot listener and opens the search
 * selector with the items, telling it to use itemName as both label and value and preselecting the
 * first current item, or an empty string when none is set.
 */
internal fun cashbookDailyDetailsDetailsPageOnItemPick(
    scope: CoroutineScope,
    itemCallbackId: String,
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    currentBookId: androidx.compose.runtime.MutableState<Long>,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: androidx.compose.foundation.lazy.LazyListState,
    childNavigationPending: androidx.compose.runtime.MutableState<Boolean>,
    latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
) {
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            val itemList =
                withContext(Dispatchers.IO) { bookDailyBillService.getDailyItems(queryParams.value.startDate, queryParams.value.endDate) }
            // Items depend on the date range, so changing the dates can turn this picker from
            // opening into showing the toast.
            if (itemList.isNotEmpty()) {
                // Re-register a one-shot listener for the selector's result
                EventUtil.off(itemCallbackId)
                EventUtil.consumeSticky(itemCallbackId)
                EventUtil.on(itemCallbackId) {
                    applyItemSelection(
                        queryParams, searchText, selectedList, refreshToken, scope,
                        loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, it
                    )
                    EventUtil.off(itemCallbackId)
                }
                navigateChild(
                    returnStateKey, backupParams, listState,
                    currentBookId, queryParams, searchText, selectedList, statisticsData, billList, lastPage,
                    pageNum, noMoreInDate, childNavigationPending, latestOnNavigate,
                    "pages/book/common/search_selector/search_selector",
                    mapOf(
                        "title" to "选择日常账单",
                        "list" to itemList,
                        "key" to mapOf("name" to "itemName", "value" to "itemName"),
                        "value" to (queryParams.value.item.firstOrNull() ?: ""),
                        "bookId" to currentBookId.value,
                        "callbackId" to itemCallbackId
                    )
                )
            } else {
                // The toast says there are no daily records.
                Uni.showToast("暂无日常记账")
            }
        } catch (e: Exception) {
            dailyDetailsLogger.error("[DailyDetailsPage] onItemPick error", e.message)
            Uni.showToast("暂无日常记账")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Sets a new start date and reloads. When DateUtils.checkDate(date, endDate) holds, the end moves
 * to the end that getMonthSEDate gives for the picked date; otherwise the end is kept. Both dates
 * go to the service in one update with pageIndex 1, so the reload never sees only half of the
 * change.
 */
private fun cashbookDailyDetailsDetailsPageUpdateStartDate(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    date: String,
) {
    if (date.isBlank()) return
    val currentEnd = queryParams.value.endDate
    val nextEnd = if (DateUtils.checkDate(date, queryParams.value.endDate)) DateUtils.getMonthSEDate(date).end else currentEnd
    updateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("startDate" to date, "endDate" to nextEnd, "pageIndex" to 1),
    )
    loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

/**
 * Sets a new end date and reloads. The start is kept when DateUtils.checkDate(date, startDate)
 * holds and otherwise becomes the start that getMonthSEDate gives for the picked date. checkDate
 * gets the picked date first here, just as in the start-date update.
 */
private fun cashbookDailyDetailsDetailsPageUpdateEndDate(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    date: String,
) {
    if (date.isBlank()) return
    val currentStart = queryParams.value.startDate
    val nextStart = if (DateUtils.checkDate(date, queryParams.value.startDate)) currentStart else DateUtils.getMonthSEDate(date).start
    updateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("startDate" to nextStart, "endDate" to date, "pageIndex" to 1),
    )
    loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

/**
 * Sends the trimmed search text and reloads even when the text is unchanged, so submitting always
 * refreshes page one; the sync that follows sets the search box to the service's searchVal.
 */
internal fun cashbookDailyDetailsDetailsPageOnSearchSubmit(
    searchText: androidx.compose.runtime.MutableState<String>,
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
) {
    updateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("searchVal" to searchText.value.trim(), "pageIndex" to 1),
    )
    loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

/**
 * Clears one filter chosen by the chip's type, which matches the labels buildDetailsSelectedList
 * gives; an unknown type changes nothing and skips the reload.
 */
private fun cashbookDailyDetailsDetailsPageRemoveSelected(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
    type: String,
) {
    val changed = when (type) {
        "收/付款人" -> run { updateParams(queryParams, searchText, selectedList, refreshToken, mapOf("persons" to emptyList<String>(), "pageIndex" to 1)); true }
        "项目" -> run { updateParams(queryParams, searchText, selectedList, refreshToken, mapOf("item" to emptyList<String>(), "pageIndex" to 1)); true }
        "支付方式" -> run { updateParams(queryParams, searchText, selectedList, refreshToken, mapOf("payType" to emptyList<String>(), "pageIndex" to 1)); true }
        else -> false
    }
    // Only a recognised type reaches this reload, and the cleared list goes out with pageIndex 1.
    if (changed) loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

/**
 * Clears persons, item and payType together in one service update and reloads once; sale type,
 * search text and dates stay as they are.
 */
internal fun cashbookDailyDetailsDetailsPageClearSelected(
    queryParams: androidx.compose.runtime.MutableState<DailyFilterParams>,
    searchText: androidx.compose.runtime.MutableState<String>,
    selectedList: androidx.compose.runtime.MutableState<List<DetailsDailySelectedTag>>,
    refreshToken: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    billList: androidx.compose.runtime.MutableState<List<DailyItemData>>,
    statisticsData: androidx.compose.runtime.MutableState<DailyStatisticsData>,
    lastPage: androidx.compose.runtime.MutableState<Boolean>,
    noMoreInDate: androidx.compose.runtime.MutableState<Boolean>,
) {
    updateParams(
        queryParams, searchText, selectedList, refreshToken, mapOf("persons" to emptyList<String>(), "item" to emptyList<String>(), "payType" to emptyList<String>(), "pageIndex" to 1),
    )
    loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG)
}

/**
 * Receives the first-page loading state, so the empty row shows a spinner during the first load
 * and the empty image after it.
 */
@Composable
private fun LazyItemScope.DailyDetailsEmptyItem(empty: MutableState<Boolean>) {
    DailyDetailsEmpty(empty.value)
}

// Lazy-list key for a daily item, combined with the current request token.
private fun DailyItemData.dailyDetailsItemKeyFor(
    requestToken: MutableIntState,
    index: Int,
): Any = dailyDetailsItemKey(index, requestToken.value)

/**
 * Launched because the animated scroll suspends; it runs in the page scope, so disposing the page
 * stops it.
 */
private fun scrollToTopAction(scope: CoroutineScope, listState: LazyListState) {
    scope.launch { listState.animateScrollToItem(0) }
}

/**
 * Header without state of its own: it takes values and callbacks only, and every filter change
 * goes back to the page through the lambdas. It stacks the totals row, the filter buttons with the
 * search box, the chips when present and the date range.
 */
@Composable
private fun DailyDetailsHeader(
  statisticsData: DailyStatisticsData,
  queryParams: DailyFilterParams,
  searchText: String,
  selectedList: List<DetailsDailySelectedTag>,
  onSaleTypePick: () -> Unit,
  onPersonPick: () -> Unit,
  onPayTypePick: () -> Unit,
  onItemPick: () -> Unit,
  onSearchChange: (String) -> Unit,
  onSearchSubmit: () -> Unit,
  onStartDatePick: () -> Unit,
  onEndDatePick: () -> Unit,
  onRemoveSelected: (DetailsDailySelectedTag) -> Unit,
  onClearSelected: () -> Unit
) {
  Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
    DailyDetailsSummaryRow(statisticsData)
    Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
      Row(Modifier.fillMaxWidth().height(45.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).height(35.dp), verticalAlignment = Alignment.CenterVertically) {
          // The first button shows the current sale type as its label instead of a fixed title.
          DailyDetailsFilterButton(queryParams.saleType, onSaleTypePick)
          DailyDetailsFilterButton("收/付款人", onPersonPick)
          DailyDetailsFilterButton("收支账户", onPayTypePick)
          DailyDetailsFilterButton("筛选", onItemPick)
        }
        // The search key passes the final text on before submitting, so a submit never runs on
        // stale text. Keying on both callbacks gives SearchInputBar the same lambda until one of
        // them changes.
        val onSearch = remember(onSearchSubmit, onSearchChange) {
          { text: String ->
            onSearchChange(text)
            onSearchSubmit()
          }
        }
        // Each keystroke goes through onSearchChange; the keyboard's search key goes through
        // onSearch.
        SearchInputBar(
          modifier = Modifier.width(150.dp).padding(start = 8.dp, end = 10.dp),
          placeholder = "搜索",
          text = searchText,
          inputBarHeight = 32f,
          inputFontSize = 13f,
          placeholderFontSize = 13f,
          enterKeyType = ImeAction.Search,
          onTextChange = onSearchChange,
          onTextSubmit = onSearch
        )
      }
      // The chip row appears only when at least one filter tag is present.
      if (!selectedList.isEmpty()) {
        DailyDetailsSelectedRow(selectedList, onRemoveSelected, onClearSelected)
      }
      Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(10.dp))
        // The default start date is shown as the ----/--/-- placeholder; the end date is shown as
        // stored.
        DailyDetailsDateButton(
          if (queryParams.startDate == "1945-10-01")
            "----/--/--"
          else
            queryParams.startDate,
          Modifier.weight(1f),
          onStartDatePick
        )
        Text(
          text = "-",
          modifier = Modifier.padding(horizontal = 5.dp),
          color = colorResource(R.color.color_8B8B8B),
          fontSize = displayService.getFontSize(13f).sp
        )
        DailyDetailsDateButton(
          queryParams.endDate,
          Modifier.weight(1f),
          onEndDatePick
        )
        Spacer(Modifier.width(10.dp))
      }
    }
  }
}

// Daily summary row: total cost, total income and balance cells.
@Composable
private fun DailyDetailsSummaryRow(data: DailyStatisticsData) {
    // The cells show the name strings of the statistics, with blank ones shown as 0; only
    // earnings.value is read as a number, for the color.
    val expenditure = data.allCost.name
    val income = data.allSale.name
    val earnings = data.earnings.value
    // Balance cell is red when non-negative, green when negative
    val incomeCellBackground = if (earnings >= 0.0) R.color.color_C40000 else R.color.color_279F45
    val incomeAmountValue = data.earnings.name

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DailyDetailsSummaryCell(
            title = "总支出(元)",
            value = expenditure.ifBlank { "0" },
            valueColor = R.color.color_279F45,
            backgroundColor = R.color.color_F0F0F0,
            labelColor = R.color.color_606060,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))
        DailyDetailsSummaryCell(
            title = "总收入(元)",
            value = income.ifBlank { "0" },
            valueColor = R.color.color_C40000,
            backgroundColor = R.color.color_F0F0F0,
            labelColor = R.color.color_606060,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))
        // The balance cell uses one color for both its title strip and its amount, with a white
        // title; the other two cells have a grey strip. Example: earnings of -12.5 turns both
        // green.
        DailyDetailsSummaryCell(
            title = "结余(元)",
            value = incomeAmountValue.ifBlank { "0" },
            valueColor = incomeCellBackground,
            backgroundColor = incomeCellBackground,
            labelColor = R.color.color_FFFFFF,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * A 50 dp card split into a 20 dp title strip with rounded top corners and a 29 dp value area;
 * each text stays on one line and is cut with an ellipsis.
 */
@Composable
private fun DailyDetailsSummaryCell(
    title: String,
    value: String,
    valueColor: Int,
    backgroundColor: Int,
    labelColor: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .height(50.dp)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(
                    color = colorResource(backgroundColor),
                    shape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = colorResource(labelColor),
                fontSize = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(29.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = value,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = colorResource(valueColor),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Label with a down arrow; the whole row, padding included, is the click target.
 */
@Composable
private fun DailyDetailsFilterButton(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(34.dp)
            .clickable { onClick() }
            .padding(start = 10.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp)
                .size(10.dp)
        )
    }
}

// Selected tags as removable chips in a scrolling row, plus a button that clears them all.
@Composable
private fun DailyDetailsSelectedRow(
    selectedList: List<DetailsDailySelectedTag>,
    onRemoveSelected: (DetailsDailySelectedTag) -> Unit,
    onClearSelected: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping anywhere on a chip removes that filter; a chip's texts are joined with two
            // spaces.
            selectedList.forEach { item ->
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .height(22.dp)
                        .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
                        .clickable { onRemoveSelected(item) }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.texts.joinToString(separator = "  "),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Image(
                        painter = painterResource(R.drawable.close),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(9.dp),
                        contentDescription = null
                    )
                }
            }
            Spacer(modifier = Modifier.width(30.dp))
        }
        // Tapping this box clears every filter tag at once.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickable { onClearSelected() },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                modifier = Modifier.size(14.dp),
                contentDescription = null
            )
        }
    }
}

/**
 * Bordered date field: the text fills the remaining width, centered, with an arrow at the end.
 */
@Composable
private fun DailyDetailsDateButton(
  text: String,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  Row(
    modifier = modifier
      .height(30.dp)
      .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
      .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
      .clickable(onClick = onClick),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = text,
      modifier = Modifier.weight(1f),
      color = colorResource(R.color.color_333333),
      fontSize = getDisplayService().getFontSize(13f).sp,
      textAlign = TextAlign.Center,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
    Image(
      painter = painterResource(R.drawable.book_down),
      contentDescription = null,
      modifier = Modifier
        .padding(end = 7.dp)
        .size(10.dp)
    )
  }
}

@Composable
private fun DailyDetailsEmpty(loading: Boolean) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(260.dp)
      .background(colorResource(R.color.color_F0F0F0)),
    contentAlignment = Alignment.Center
  ) {
    if (loading) {
      CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = colorResource(R.color.color_C40000),
        strokeWidth = 2.dp
      )
    } else {
      Image(
        painter = painterResource(R.drawable.no_bill_date),
        contentDescription = null,
        modifier = Modifier.size(125.dp),
        contentScale = ContentScale.Fit
      )
    }
  }
}

/**
 * Builds one service patch from the route params, adding only keys with usable values plus
 * pageIndex 1; an empty map sends nothing.
 */
private fun applyDetailsRouteParams(route: Map<String, Any?>) {
  if (route.isEmpty()) return
  val patch = mutableMapOf<String, Any>("pageIndex" to 1)

  // Blank or missing values are skipped, so those keys keep the defaults set by applyRouteParams.
  route["saleType"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["saleType"] = it }

  // A single item string takes precedence over an item list
  val itemText = route["item"].asString().trim()
  if (itemText.isNotBlank()) {
    patch["item"] = listOf(itemText)
  } else {
    val itemList = route["item"].asStringList()
    if (itemList.isNotEmpty()) patch["item"] = itemList
  }

  // persons goes through toDailyPersonList, the same conversion applyPersonSelection uses for
  // picker results.
  val persons = route["persons"].toDailyPersonList()
  if (persons.isNotEmpty()) patch["persons"] = persons

  val payTypeList = route["payType"].asStringList()
  if (payTypeList.isNotEmpty()) patch["payType"] = payTypeList

  // The route key is "search" while the service key is "searchVal".
  route["search"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["searchVal"] = it }

  route["startDate"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["startDate"] = it }

  route["endDate"].asString().trim().takeIf { it.isNotBlank() }
    ?.let { patch["endDate"] = it }

  getBookDailyBillService().updateDailyParams(patch)
}

/**
 * Turns the active filters into header chips in the order persons, items, payType. Example:
 * persons named "A" and "" plus payType ["cash"] give two chips, ["A"] and ["cash"]; persons whose
 * names are all blank produce no chip, although that filter stays set.
 */
private fun buildDetailsSelectedList(params: DailyFilterParams): List<DetailsDailySelectedTag> {
  val list = mutableListOf<DetailsDailySelectedTag>()
  if (params.persons.isNotEmpty()) list.add(DetailsDailySelectedTag("收/付款人", params.persons.map { it.name }.filter { it.isNotBlank() }))
  if (params.item.isNotEmpty()) list.add(DetailsDailySelectedTag("项目", params.item))
  if (params.payType.isNotEmpty()) list.add(DetailsDailySelectedTag("支付方式", params.payType))
  return list.filter { it.texts.isNotEmpty() }
}

/**
 * True gives the end text saying these are all the bills the user can view; false says they are
 * all the bills in the date range.
 */
private fun detailsLoadingText(noMoreInDate: Boolean): String {
  return if (noMoreInDate) "-- 没有更多了 以上是您可查看的所有账单 --" else "-- 没有更多了 以上是日期范围内的所有账单 --"
}

/**
 * Copies the filters with new list instances, so the snapshot or the page copy does not share
 * lists with the service's parameters. person and each element of persons are copied with copy(),
 * which copies only the top level.
 */
private fun DailyFilterParams.copyDetailsValue(): DailyFilterParams {
  return copy(
    person = person.copy(),
    persons = persons.map { it.copy() },
    links = links.toList(),
    item = item.toList(),
    payType = payType.toList(),
    appr = appr.toList()
  )
}
