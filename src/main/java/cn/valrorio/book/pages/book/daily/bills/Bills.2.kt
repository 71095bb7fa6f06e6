package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun CashbookDailyBillsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>?) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val currentNavigate by rememberUpdatedState(onNavigate)
    val lifecycleOwner = LocalLifecycleOwner.current
    val labelController = remember { LabelPickerController() }
    val bookId = bookService.bookId
    val entryPageType = remember(params) { routeType(params) }
    val restoredState = remember(bookId, entryPageType) {
        // The snapshot is keyed by book and entry type, so a different book or entry type starts
        // fresh with no restored state.
        DailyBillsReturnStateStore.take(bookId, entryPageType)
    }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restoredState?.listOffset ?: 0
    )
    // Filter params to fall back on when the page is left
    val entryParams = remember(bookId, entryPageType) {
        // On a restored visit this reuses the params from the first entry, so repeated trips to
        // child pages keep the same baseline.
        restoredState?.originalParams?.let(::copyValue)
            ?: copyValue(bookDailyBillService.dailyParams)
    }
    // Set just before navigating to a child and cleared on resume. A dispose while it is true
    // means the page is being left for a child, so its state is saved.
    var childNavigationPending by remember { mutableStateOf(false) }
    var title by remember(entryPageType) { mutableStateOf(restoredState?.title ?: "日常记账统计") }
    var pageType by remember(entryPageType) { mutableStateOf(restoredState?.pageType ?: entryPageType) }
    var billList by remember { mutableStateOf(restoredState?.billList ?: emptyList<DailyItemData>()) }
    var statisticsData by remember { mutableStateOf(restoredState?.statisticsData ?: DailyStatisticsData()) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var lastPage by remember { mutableStateOf(restoredState?.lastPage ?: false) }
    var pageNum by remember { mutableIntStateOf(restoredState?.pageNum ?: 1) }
    var assetNameText by remember { mutableStateOf("") }
    var detailId by remember { mutableLongStateOf(0L) }
    var filterRefreshToken by remember { mutableIntStateOf(0) }
    var datePickerConfig by remember { mutableStateOf<DatePickerBothConfig?>(null) }

    val showBackToTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 }
    }

    val shouldLoadMore by remember {
        derivedStateOf {
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // An empty list never triggers paging. For example, with 20 bills this becomes true
            // once the last visible index reaches 19.
            billList.isNotEmpty() && lastVisibleIndex >= billList.size - 1
        }
    }

    // Restore the page returned to, or load from the route params on first entry
    LaunchedEffect(params) {
        // With no valid book id nothing is loaded and restored state is not applied.
        if (bookService.bookId <= 0L) {
            Uni.showFailToast("账本信息异常")
            return@LaunchedEffect
        }
        if (restoredState == null) {
            applyRouteParams()
        } else {
            // If the service params changed while a child page was open, the restored list is
            // stale and the first page is reloaded.
            val current = copyValue(currentParams())
            val sameParams = current == restoredState.activeParams
            val activeParams = if (sameParams) restoredState.activeParams else current
            bookDailyBillService.restoreParams(activeParams)
            // The title is rebuilt from the entry type, replacing the restored one.
            pageType = entryPageType
            title = entryPageType + "日常记账"
            syncFilterUi()
            // Both sticky events are consumed before branching, so they are cleared even when a
            // full reload runs instead.
            val billsReload = EventUtil.consumeSticky("daily.bills.reload") != null
            val dailyReload = EventUtil.consumeSticky("book.daily.reload") != null
            if (!sameParams) {
                loadFirstPage()
            } else if (billsReload || dailyReload) {
                refreshCurrent()
            }
        }
    }

    // This only reruns when shouldLoadMore flips, so it misses the case where the list grows but
    // the bottom stays visible.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            loadMore()
        }
    }

    // This covers that case by rechecking whenever the last visible index or the item count
    // changes. collectLatest drops a pending check when a newer layout arrives.
    LaunchedEffect(listState) {
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collectLatest {
                if (shouldLoadMore) {
                    loadMore()
                }
            }
    }

    DisposableEffect(lifecycleOwner, bookId, entryPageType) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A resume means the child page returned, so a later dispose (such as going back)
                // does not save a snapshot.
                childNavigationPending = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    DisposableEffect(bookId, entryPageType) {
        onDispose {
            // Keep the page state so it can be restored when coming back from a child page
            if (childNavigationPending) {
                // This reads the latest state values at dispose time, including the live scroll
                // position, so returning lands at the same item and offset.
                DailyBillsReturnStateStore.put(
                    bookId,
                    entryPageType,
                    DailyBillsReturnSnapshot(
                        originalParams = entryParams,
                        activeParams = copyValue(currentParams()),
                        title = title,
                        pageType = pageType,
                        billList = billList,
                        statisticsData = statisticsData,
                        lastPage = lastPage,
                        pageNum = pageNum,
                        listIndex = listState.firstVisibleItemIndex,
                        listOffset = listState.firstVisibleItemScrollOffset
                    )
                )
            }
        }
    }

    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = title,
                onBack = ::exitPage
            )
            Refresher(
                refreshing = refreshing,
                onRefresh = {
                    loadFirstPage()
                },
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
            ) {
                DailyBillsList(
                    bookId = bookId,
                    pageType = pageType,
                    billList = billList,
                    statisticsData = statisticsData,
                    lastPage = lastPage,
                    pageNum = pageNum,
                    listState = listState,
                    onNavigate = { route, navigateParams ->
                        childNavigationPending = true
                        currentNavigate(route, navigateParams)
                    }
                )
            }
        }

        // The config is cleared before the callback runs, so a callback that opens a new picker
        // keeps it open.
        datePickerConfig?.let { config ->
            DatePickerBoth(
                title = "",
                dateTypeOptions = config.dateTypeOptions,
                dateTypeConfigList = config.dateTypeConfigList,
                dateType = config.dateType,
                startYear = config.startYear,
                endYear = config.endYear,
                initialStartDate = config.initialStartDate,
                initialEndDate = config.initialEndDate,
                initialActiveDateField = config.initialActiveDateField,
                supportAvoidance = config.supportAvoidance,
                onConfirm = { result ->
                    datePickerConfig = null
                    config.onConfirm?.invoke(result)
                },
                onClose = {
                    datePickerConfig = null
                    config.onClose?.invoke()
                }
            )
        }
        LabelPicker(labelController)
    }
}
