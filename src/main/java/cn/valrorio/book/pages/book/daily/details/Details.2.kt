package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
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

// Daily bookkeeping details page: restores a returned-to snapshot, loads the bills page by page
// and hosts the date picker and the label picker.
@Composable
fun CashbookDailyDetailsDetailsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val coroutineScope = rememberCoroutineScope()
    // Lambdas created once still call the latest onNavigate passed in.
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val labelPickerController = remember { LabelPickerController() }
    // The key joins the current book id with the route params' hash, so a snapshot from another
    // book or another set of params is never restored here.
    val returnStateKey = remember(params) {
        "daily-details|${getBookService().getBookId()}|${params.hashCode()}"
    }
    // A non-null snapshot means the page is being re-entered after a child page; every state below
    // is seeded from it instead of from the service.
    val snapshot = remember(returnStateKey) {
        PageReturnStateStore.take<DailyDetailsReturnSnapshot>(returnStateKey)
    }
    // Callback ids are derived from the key so a child page's result reaches only the page
    // instance that opened it.
    val personCallbackId = remember(returnStateKey) { "$returnStateKey|person" }
    val payTypeCallbackId = remember(returnStateKey) { "$returnStateKey|pay-type" }
    val itemCallbackId = remember(returnStateKey) { "$returnStateKey|item" }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.listOffset ?: 0,
    )
    // The filters as they were on entry, passed to exitPage on back; a restored page reuses the
    // snapshot copy so edits made before opening a child don't replace it.
    val backupParams = remember(returnStateKey) {
        snapshot?.backupParams ?: getBookDailyBillService().getDailyParams().copyDetailsValue()
    }
    val childNavigationPending = remember { mutableStateOf(false) }
    val currentBookId = remember { mutableStateOf(snapshot?.currentBookId ?: 0L) }
    val queryParams = remember {
        mutableStateOf(snapshot?.queryParams ?: getBookDailyBillService().getDailyParams().copyDetailsValue())
    }
    val searchText = remember { mutableStateOf(snapshot?.searchText ?: "") }
    val selectedList = remember { mutableStateOf(snapshot?.selectedList ?: emptyList<DetailsDailySelectedTag>()) }
    val statisticsData = remember { mutableStateOf(snapshot?.statisticsData ?: DailyStatisticsData()) }
    val billList = remember { mutableStateOf(snapshot?.billList ?: emptyList<DailyItemData>()) }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val lastPage = remember { mutableStateOf(snapshot?.lastPage ?: false) }
    // Paging starts at 1; a restored snapshot continues from its stored page.
    val pageNum = remember { mutableIntStateOf(snapshot?.pageNum ?: 1) }
    val noMoreInDate = remember { mutableStateOf(snapshot?.noMoreInDate ?: false) }
    val dateField = remember { mutableStateOf<DateField?>(null) }
    val refreshToken = remember { mutableIntStateOf(0) }

    // Derived states recompute only when the list layout or bills change, not on every
    // recomposition.
    val lastVisibleReached = remember { derivedStateOf { listState.canLoadMore() } }
    val shouldLoadMore = remember {
        derivedStateOf { listState.needsLoadMore(billList.value) }
    }

    // Runs on first composition and again whenever params change; route params are applied only on
    // a fresh entry, never over a restored snapshot.
    LaunchedEffect(params) {
        if (snapshot == null) {
            applyRouteParams(
                routeParams = params,
                currentBookId = currentBookId,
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
            )
        } else {
            // Back from a child page: restore the filters and apply what the child pages selected.
            getBookDailyBillService().restoreDetailsParams(queryParams.value)
            // Push the restored filters back into the service first, then rebuild the search text
            // and tags so the selections applied next start from them.
            syncParams(queryParams, searchText, selectedList, refreshToken)
            // Each child result is consumed once, in the order person, pay type, item, so later
            // selections apply on top of earlier ones.
            EventUtil.consumeSticky<Any>(personCallbackId)?.let { payload ->
                applyPersonSelection(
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
                    payload = payload,
                )
            }
            EventUtil.consumeSticky<Any>(payTypeCallbackId)?.let { payload ->
                applyPayTypeSelection(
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
                    payload = payload,
                )
            }
            EventUtil.consumeSticky<Any>(itemCallbackId)?.let { payload ->
                applyItemSelection(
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
                    payload = payload,
                )
            }
            // Another page can request a reload; page 1 is then fetched with the filters already
            // restored and updated above.
            if (EventUtil.consumeSticky<Any>("daily.bills.reload") != null) {
                coroutineScope.loadFirstPage(
                    loading = loading,
                    loadingMore = loadingMore,
                    refreshing = refreshing,
                    pageNum = pageNum,
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedList = selectedList,
                    refreshToken = refreshToken,
                    billList = billList,
                    statisticsData = statisticsData,
                    lastPage = lastPage,
                    noMoreInDate = noMoreInDate,
                )
            }
        }
    }

    // Keyed on the flag itself, so this fires only when it turns true; the collector below handles
    // the case where it stays true while the list grows.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            coroutineScope.loadMore(
                loading = loading,
                refreshing = refreshing,
                loadingMore = loadingMore,
                lastPage = lastPage,
                pageNum = pageNum,
                billList = billList,
                noMoreInDate = noMoreInDate,
            )
        }
    }

    LaunchedEffect(listState) {
        snapshotFlow {
            // Only the last visible index and total count are watched, so plain scroll offset
            // changes don't re-check the load-more condition.
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collectLatest {
                if (shouldLoadMore.value) {
                    coroutineScope.loadMore(
                        loading = loading,
                        refreshing = refreshing,
                        loadingMore = loadingMore,
                        lastPage = lastPage,
                        pageNum = pageNum,
                        billList = billList,
                        noMoreInDate = noMoreInDate,
                    )
                }
            }
    }

    // Cancel the scope before resetting state, so a load still in flight cannot write bills or
    // page numbers into state that has just been cleared.
    DisposableEffect(Unit) {
        onDispose {
            coroutineScope.cancel()
            noMoreInDate.value = false
            refreshing.value = false
            loadingMore.value = false
            pageNum.intValue = 1
            // Filters are copied and the search text and tags rebuilt from them, with refreshToken
            // bumped so anything keyed on it sees the reset.
            queryParams.value = queryParams.value.copyDetailsValue()
            searchText.value = queryParams.value.recname ?: ""
            selectedList.value = queryParams.value.toSelectedList()
            refreshToken.intValue += 1
            billList.value = emptyList()
            statisticsData.value = DailyStatisticsData()
            lastPage.value = false
            // Clear this page's callback slots so no later page with the same key picks up a
            // selection meant for this visit.
            EventUtil.clearSticky<Any>(personCallbackId)
            EventUtil.clearSticky<Any>(payTypeCallbackId)
            EventUtil.clearSticky<Any>(itemCallbackId)
            // When leaving for a child page the stored snapshot is kept, so coming back restores
            // list position and filters; on any other exit it is removed.
            if (!childNavigationPending.value) {
                PageReturnStateStore.remove(returnStateKey)
            }
        }
    }

    Box(
        modifier = modifier.customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Back goes through exitPage with the entry filters rather than calling onBack
            // directly.
            NavBar(
                title = "日常记账明细",
                showDivider = true,
                onBack = {
                    exitPage(
                        returnStateKey = returnStateKey,
                        backupParams = backupParams,
                        onBack = onBack,
                        childNavigationPending = childNavigationPending,
                    )
                },
            )

            // Pull to refresh always restarts from page 1 with the current filters.
            Refresher(
                refreshing = refreshing.value,
                onPullRefresh = {
                    coroutineScope.loadFirstPage(
                        loading = loading,
                        loadingMore = loadingMore,
                        refreshing = refreshing,
                        pageNum = pageNum,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        refreshToken = refreshToken,
                        billList = billList,
                        statisticsData = statisticsData,
                        lastPage = lastPage,
                        noMoreInDate = noMoreInDate,
                    )
                },
                modifier = Modifier.weight(1f).background(colorResource(R.color.color_F0F0F0)),
            ) {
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

        val currentField = dateField.value
        // The date picker is shown only while a field is being edited; cancel and dismiss set
        // dateField back to null to close it.
        if (currentField != null) {
            val isStart = currentField == DateField.START
            val currentParams = queryParams.value
            // A start date of 1945-10-01 is shown as empty.
            val currentValue = if (isStart) {
                currentParams.startDate.takeUnless { it == "1945-10-01" } ?: ""
            } else {
                currentParams.endDate
            }
            // A blank value, including a start date shown as empty, opens the picker on today's
            // date.
            val initialDate = currentValue.ifBlank {
                DateUtils.formatDate(Date())
            }
            val startYear = 1999
            // Years run from 1999 to one past the current year.
            val endYear = currentYear() + 1
            DatePickerSingle(
                onDateOk = { result ->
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
                defaultDate = initialDate,
                startYear = startYear,
                endYear = endYear,
                onCancel = { dateField.value = null },
                onDismiss = { dateField.value = null },
            )
        }

        // Placed last in the Box so the label picker draws above the list and the date picker.
        LabelPicker(controller = labelPickerController)
    }
}
