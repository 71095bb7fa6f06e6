package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import java.util.Date
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun CashbookDailySearchSearchPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Callbacks created earlier still reach the newest onNavigate.
    val navigate = rememberUpdatedState(onNavigate)
    val controller = remember { LabelPickerController() }
    // The key includes the book id and the hash of params. A saved snapshot is only picked up
    // again for the same book and the same route params.
    val returnStateKey = remember(params) { "daily-search|${bookService.getBookId()}|${params.hashCode()}" }
    val restoredSnapshot =
        remember(returnStateKey) {
            // Null when nothing was stored under this key. That null is what marks a fresh entry
            // below.
            PageReturnStateStore.take(returnStateKey) as DailySearchReturnSnapshot?
        }
    val personCallbackId = remember(returnStateKey) { "$returnStateKey|person" }
    val itemCallbackId = remember(returnStateKey) { "$returnStateKey|item" }
    val listState =
        rememberLazyListState(
            initialFirstVisibleItemIndex = restoredSnapshot?.listIndex ?: 0,
            initialFirstVisibleItemScrollOffset = restoredSnapshot?.listOffset ?: 0
        )
    val backupParams =
        remember(returnStateKey) {
            // The daily params are copied before this page changes them. The snapshot carries the
            // same copy across child pages, so exitPage always receives the values captured on
            // first entry.
            restoredSnapshot?.backupParams ?: copySearchValue(getBookDailyBillService().getDailyParams())
        }
    val childNavigationPending = remember { mutableStateOf(false) }
    val bookId = remember { mutableStateOf(restoredSnapshot?.currentBookId ?: 0L) }
    val queryParams =
        remember {
            mutableStateOf(
                restoredSnapshot?.queryParams ?: copySearchValue(getBookDailyBillService().getDailyParams())
            )
        }
    val searchText = remember { mutableStateOf(restoredSnapshot?.searchText ?: "") }
    val selectedList =
        remember {
            mutableStateOf<List<SearchDailySelectedTag>>(restoredSnapshot?.selectedList ?: emptyList())
        }
    val statisticsData =
        remember {
            mutableStateOf(
                restoredSnapshot?.statisticsData ?: DailyStatisticsData()
            )
        }
    val billList =
        remember {
            mutableStateOf<List<DailyItemData>>(restoredSnapshot?.billList ?: emptyList())
        }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val lastPage = remember { mutableStateOf(restoredSnapshot?.lastPage ?: false) }
    // Paging starts at page 1. A restored page number resumes where the list left off.
    val pageNum = remember { mutableIntStateOf(restoredSnapshot?.pageNum ?: 1) }
    val noMoreInDate = remember { mutableStateOf(restoredSnapshot?.noMoreInDate ?: false) }
    // 当前打开的日期选择字段，为 null 时不显示日期选择器。
    val datePickerField = remember { mutableStateOf<DateField?>(null) }
    val requestVersion = remember { mutableIntStateOf(0) }
    val showBackToTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // 根据滚动位置判断是否加载下一页。
    val shouldLoadMore =
        remember {
            derivedStateOf {
                val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Fires near the end of a non-empty list. Example: with 20 items, a last visible
                // index of 17 or higher gives true. An empty list never triggers paging.
                billList.value.isNotEmpty() && lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 3
            }
        }
    // 首次进入时应用路由参数；从子页面返回时还原筛选并处理回传结果。
    LaunchedEffect(params) {
        // On a fresh entry, the route params define the filters and the first load.
        if (restoredSnapshot == null) {
            applyRouteParams(params, bookId, queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate)
        } else {
            // The restored query is pushed back into the daily service before anything else reads
            // it.
            restoreSearchParams(getBookDailyBillService(), queryParams.value)
            syncParams(queryParams, searchText, selectedList, requestVersion)
            // Each sticky result is consumed once and is null when the child page returned
            // nothing. Person and item results are handled independently.
            EventUtil.consumeSticky(personCallbackId)?.let { result ->
                applyPersonSelection(queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, result)
            }
            EventUtil.consumeSticky(itemCallbackId)?.let { result ->
                applyItemSelection(queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, result)
            }
            // A reload flag set elsewhere forces page one to be fetched again instead of showing
            // the restored list.
            if (EventUtil.consumeSticky("daily.bills.reload") != null) {
                loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, requestVersion, billList, statisticsData, lastPage, noMoreInDate)
            }
        }
    }
    // This runs only when the flag flips. It misses the case where a page is appended but the end
    // is still visible, so the flag stays true.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            loadMore(scope, loading, refreshing, loadingMore, lastPage, pageNum, billList, noMoreInDate)
        }
    }
    // 可见末项或列表总数变化时重新评估是否加载更多。
    LaunchedEffect(listState) {
        snapshotFlow {
            Pair(
                listState.layoutInfo.visibleItemsInfo
                    .lastOrNull()
                    ?.index,
                listState.layoutInfo.totalItemsCount
            )
        }.distinctUntilChanged().collectLatest {
            if (shouldLoadMore.value) {
                loadMore(scope, loading, refreshing, loadingMore, lastPage, pageNum, billList, noMoreInDate)
            }
        }
    }
    // 跳到子页面时保存列表与筛选状态，返回时据此还原。
    DisposableEffect(Unit) {
        // Disposal happens both on leaving for a child page and on leaving for good. Only the
        // first case saves state for the return.
        onDispose {
            if (childNavigationPending.value) {
                PageReturnStateStore.put(
                    returnStateKey,
                    DailySearchReturnSnapshot(
                        backupParams = backupParams,
                        currentBookId = bookId.value,
                        queryParams = queryParams.value,
                        searchText = searchText.value,
                        selectedList = selectedList.value,
                        statisticsData = statisticsData.value,
                        billList = billList.value,
                        lastPage = lastPage.value,
                        pageNum = pageNum.intValue,
                        noMoreInDate = noMoreInDate.value,
                        listIndex = listState.firstVisibleItemIndex,
                        listOffset = listState.firstVisibleItemScrollOffset,
                    )
                )
            } else {
                // On a real exit, pending child-page results are consumed. This keeps them from
                // being applied to a later, unrelated visit.
                EventUtil.consumeSticky(personCallbackId)
                EventUtil.consumeSticky(itemCallbackId)
            }
        }
    }
    Box(
        modifier =
            modifier
                .customKeyboardPan()
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "查找账单",
                showBack = true,
                onBack = {
                    exitPage(returnStateKey, backupParams, onBack, childNavigationPending)
                }
            )
            val refreshAndLoadMore = {
                loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, requestVersion, billList, statisticsData, lastPage, noMoreInDate)
            }
            Refresher(
                refreshing = refreshing.value,
                onRefresh = refreshAndLoadMore,
                modifier =
                    Modifier
                        .weight(1f)
                        .background(colorResource(id = R.color.color_F0F0F0))
            ) {
                DailySearchResultList(
                    listState = listState,
                    controller = controller,
                    scope = scope,
                    personCallbackId = personCallbackId,
                    returnStateKey = returnStateKey,
                    backupParams = backupParams,
                    navigate = navigate,
                    itemCallbackId = itemCallbackId,
                    requestVersion = requestVersion,
                    statisticsData = statisticsData,
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedList = selectedList,
                    loading = loading,
                    loadingMore = loadingMore,
                    refreshing = refreshing,
                    pageNum = pageNum,
                    billList = billList,
                    lastPage = lastPage,
                    noMoreInDate = noMoreInDate,
                    bookId = bookId,
                    childNavigationPending = childNavigationPending,
                    datePickerField = datePickerField,
                    showBackToTop = showBackToTop,
                )
            }
        }
        val field = datePickerField.value
        if (field != null) {
            // The chosen field is captured here, so onConfirm writes to the same field that opened
            // the picker.
            val isStart = field == DateField.START
            val current = queryParams.value
            // 起始日期为占位值 1945-10-01 时视为未设置。
            val dateValue =
                if (isStart) current.startDate.takeUnless { it == "1945-10-01" } ?: "" else current.endDate
            // A blank value, such as an unset start date, opens the picker on today. The end date
            // is not checked for the placeholder.
            DatePickerSingle(
                minYear = 1999,
                maxYear = currentYear() + 1,
                value = dateValue.ifBlank { DateUtils.formatDate(Date()) },
                onConfirm = { result ->
                    datePickerField.value = null
                    queryParams.value =
                        if (isStart) queryParams.value.copy(startDate = result.date) else queryParams.value.copy(endDate = result.date)
                    syncParams(queryParams, searchText, selectedList, requestVersion)
                    loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, requestVersion, billList, statisticsData, lastPage, noMoreInDate)
                },
                onCancel = { datePickerField.value = null },
                onDismiss = { datePickerField.value = null }
            )
        }
        LabelPicker(
            controller = controller,
        )
    }
}
