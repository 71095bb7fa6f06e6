/*
 * Shows the history view of a book's statistics: a paged bill list headed by a filter panel and a
 * summary card, with pull-to-refresh, a back-to-top button and a single-date picker. The query
 * params are mirrored from bookHistoryBillService. The person pickers, the filter page, the date
 * picker and select-all each edit the params, set pageIndex to 1 and call
 * cashbookStatisticsHistoryPanelLoadFirstPage, which resets the paging source and fills the bill
 * list, summary and condition state. Later pages come through
 * cashbookStatisticsHistoryPanelRequestSmoothPage. Per-book scroll position and panel state sit in
 * file-level maps that are written when the panel is disposed and read back when it is composed
 * again. Bill selection is kept as a selectAll flag plus an ignore list of bill ids.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.CashbookStatisticsHistoryFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.fillMaxWidth
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistorySelectedTagItem
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.bookHistoryBillService
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService
import java.time.format.DateTimeFormatter
import java.util.Calendar
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.State
import cn.valrorio.common.models.PersonFilterRef
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.models.BrandFilterInfo
import java.time.LocalDate

/**
 * Used both as the request size and as the last-page test: any page that returns fewer than 20
 * bills is treated as the last one, whatever the server reports.
 */
private const val PAGE_SIZE = 20
/**
 * Formats the default date that openDatePickerSingle offers, in the same pattern that the
 * DatePickerSingle call expects.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

// 搜索条件的路由
private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"
// 选择成员的路由
private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

/**
 * 列表滚动位置缓存（按账本 id，跨组合保留）。
 */
private val historyListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

// 页面状态缓存（按账本 id）
private val historyPanelStateCache = mutableMapOf<Long, HistoryPanelStateCache>()

// 返回结果回调记录
private val historyCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * 重置历史统计缓存。
 */
fun resetHistoryStatisticsPanelCache() {
    // The three maps are top-level, so they outlive every panel instance and hold entries for
    // every book id visited until this function runs.
    historyListScrollCache.clear()
    historyPanelStateCache.clear()
    // Each recorded listener is unregistered with its stored offset before the map is cleared, so
    // no pending picker or filter listener can fire after the reset.
    historyCallbackRecords.values.forEach { (callbackName, offset) -> EventUtil.off(callbackName, offset) }
    historyCallbackRecords.clear()
    // The service params are reset as well, so a fresh panel that falls back to getHistoryParams
    // starts from the service's reset state.
    bookHistoryBillService.resetHistoryParams()
}

/**
 * Root composable of the history tab. It restores per-book state from the caches, runs the first
 * load when active, hosts the refresher, list, back-to-top button and date picker, and writes its
 * state back to the caches on dispose. The caller's bookId wins when positive, otherwise the
 * service's current book is used.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsHistoryPanel(
    modifier: Modifier = Modifier,
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    active: Boolean = true,
    keyboardController: KeyboardCustomController? = null
) {
    // This scope belongs to the composition, so refreshes, scroll animations and the loads started
    // from callbacks are cancelled when the panel leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // A bookId of 0 or less, including the default, resolves to bookService.getBookId(), so the
    // cache keys are always a resolved id.
    val resolvedBookId = remember(bookId) { if (bookId > 0L) bookId else bookService.getBookId() }

    // 缓存（LazyColumn 滚动位置与页面状态）
    val cachedScroll = remember(resolvedBookId) { historyListScrollCache[resolvedBookId] ?: (0 to 0) }
    // Null when this book has no saved state. Every state below then falls back to its own
    // default, and the first load runs because the initiated flag starts false.
    val cached = remember(resolvedBookId) { historyPanelStateCache[resolvedBookId] }

    // 限制最大惯性速度的 FlingBehavior
    val density = LocalDensity.current
    val defaultFlingBehavior = ScrollableDefaults.flingBehavior()
    // The cap is density-dependent. At a density of 3 it is 10500 px per second.
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }
    // The object is rebuilt only when the default behavior or the pixel cap changes, for example
    // after a density change.
    val cappedFlingBehavior = remember(defaultFlingBehavior, maxFlingVelocity) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // Clamping keeps the sign, so a fling of -20000 px/s at density 3 becomes -10500
                // before it is handed to the default behavior.
                val velocity = initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                return with(defaultFlingBehavior) { performFling(velocity) }
            }
        }
    }

    // 列表滚动状态（缓存窗口前后各半屏，恢复缓存的滚动位置）
    val cacheWindow = remember { LazyLayoutCacheWindow(0.5f, 0.5f) }
    // The cached index and offset are only initial values. They take effect when this state is
    // first created, and later scrolling is saved only by the dispose effect.
    val lazyListState = rememberLazyListState(
        cacheWindow = cacheWindow,
        initialFirstVisibleItemIndex = cachedScroll.first,
        initialFirstVisibleItemScrollOffset = cachedScroll.second
    )

    // 分页数据源（优先复用缓存）
    val smoothList = remember(resolvedBookId) {
        // Reusing the cached source keeps the pages already loaded, so a return visit shows them
        // without a request. A new source pages by PAGE_SIZE and keys items with billKey.
        cached?.smoothList ?: SmoothPagedListDataSource<Bill>(PAGE_SIZE, false, true) { bill ->
            billKey(bill)
        }
    }

    // Callbacks that run later, such as item taps and event listeners, read the latest navigation
    // lambda through this state instead of the one captured at first composition.
    val currentOnNavigate by androidx.compose.runtime.rememberUpdatedState(onNavigate)
    val currentActive by androidx.compose.runtime.rememberUpdatedState(active)

    // 账单列表
    val billListState = remember(resolvedBookId) {
        mutableStateOf(cached?.billList ?: emptyList<Bill>())
    }

    // 统计汇总数据
    val summaryDataState = remember(resolvedBookId) {
        mutableStateOf(cached?.summaryData ?: ComponentsStatStatisticsSummaryData())
    }

    // 历史筛选条件
    val historyConditionState = remember(resolvedBookId) {
        mutableStateOf(cached?.condition ?: HistoryCondition())
    }

    // 账单历史统计参数
    val historyParamsState = remember(resolvedBookId) {
        // Without a cached entry, the params start from the service, which keeps them between
        // panels.
        mutableStateOf(cached?.param ?: bookHistoryBillService.getHistoryParams())
    }

    // 是否展示更多
    val showMoreState = remember(resolvedBookId) { mutableStateOf(cached?.showMore ?: false) }

    // 初始加载状态
    val initialLoadingState = remember { mutableStateOf(false) }

    // 下拉刷新中状态
    val isRefreshingState = remember { mutableStateOf(false) }

    // 是否正在加载更多
    val isLoadingMoreState = remember { mutableStateOf(false) }

    // 是否已全部加载完成
    val isFullyLoadedState = remember(resolvedBookId) {
        // Mirrors whether the paging source has reached its last page. It is restored so a return
        // visit does not try to page past the end.
        mutableStateOf(cached?.lastPage ?: false)
    }

    // 当前账簿成员角色
    val currentMemberRoleState = remember(resolvedBookId) {
        mutableStateOf(cached?.memberRole ?: "成员")
    }

    // 账单首屏是否已加载完成
    val billListLiveItemsInitiated = remember(resolvedBookId) {
        // This flag is what stops the first-page load from running again when the panel is
        // reactivated.
        mutableStateOf(cached?.initialLoaded ?: false)
    }

    // 当前页码，缓存用 cached.pageNum 兜底
    val pendingLoadPageState = remember(resolvedBookId) { mutableIntStateOf(cached?.pageNum ?: 1) }

    //设置表单时间弹出层开关
    val showDatePickerState = remember { mutableStateOf(false) }

    // 存储历史日期临时参数
    val tempDatePickerTimeState = remember { mutableStateOf("") }

    // 屏幕配置
    val currentConfiguration = LocalConfiguration.current

    //获取屏幕高度的20%大小作为各个筛选项页面允许的最大高度
    val componentMaxHeight = (currentConfiguration.screenHeightDp * .20f).dp
    // 已选条件列表
    val panelParams = historyParamsState.value
    // Keyed on the params value, so the chip list is rebuilt only when a new params value is
    // assigned, not on every recomposition.
    val selectedHistoriesCtr = remember(panelParams) {
        buildSelectedList(historyParamsState.value)
    }
    val filterParamViewCtr = remember(panelParams) {
        // The panel view is derived the same way, so the filter panel and the chips always reflect
        // the same params value.
        historyParamsState.value.toFilterPanelParamView()
    }
    // 是否展示回到顶部按钮
    val showToTopButton by remember {
        derivedStateOf {
            // derivedStateOf makes the button recompose only when this boolean flips, not on every
            // scroll frame. Index 0 is the first item in the list.
            lazyListState.firstVisibleItemIndex > 0
        }
    }
    // 回到顶部按钮的大小
    val fabWidth = 45
    // 距离底部边距
    val fabPaddingBottom = 80
    // 距离右侧边距
    val fabPaddingRight = 16
    // 列表使用的绿色
    val loadTagColor = colorResource(id = R.color.color_279F45)
    // 列表使用的红色
    val complatedLoadTagColor = colorResource(id = R.color.color_C40000)

    // 首次激活时加载首屏账单
    LaunchedEffect(active) {
        // The effect restarts on every change of active. The initiated flag, which is restored
        // from the cache, stops a reload on each reactivation or return visit.
        // The first load picks the book on the history service and reads the member's role.
        loadInitialPage(active, resolvedBookId, billListLiveItemsInitiated, historyParamsState, currentMemberRoleState, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, billListState, isFullyLoadedState)
    }

    // 离开时同步滚动位置与页面状态到缓存
    DisposableEffect(resolvedBookId) {
        // Runs when the panel leaves composition or the book id changes, because the effect is
        // keyed on resolvedBookId. The
        // entries it writes are what a later panel for the same book id reads back as cachedScroll
        // and cached.
        onDispose {
            // Stores the list position at the moment of disposal. A new panel for the same book
            // reads it back through cachedScroll.
            historyListScrollCache[resolvedBookId] =
                lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
            // Saves the paging source itself together with the values, so the loaded pages survive
            // as long as this map keeps the entry.
            historyPanelStateCache[resolvedBookId] = HistoryPanelStateCache(
                smoothList = smoothList,
                billList = billListState.value,
                summaryData = summaryDataState.value,
                condition = historyConditionState.value,
                param = historyParamsState.value,
                showMore = showMoreState.value,
                lastPage = isFullyLoadedState.value,
                memberRole = currentMemberRoleState.value,
                initialLoaded = billListLiveItemsInitiated.value,
                pageNum = pendingLoadPageState.intValue
            )
        }
    }

    // The refresher fills the whole box. The back-to-top button is aligned bottom-end above it,
    // and the date picker is drawn on top when shown.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
            // 搜索结果区域
            Refresher(
                refreshing = isRefreshingState.value,
                onRefresh = {
                    coroutineScope.launch {
                        // Launched in the panel's scope, so the refresh is cancelled if the panel
                        // leaves composition during the request.
                        refreshFirstPage(
                            smoothList,
                            initialLoadingState,
                            isLoadingMoreState,
                            isRefreshingState,
                            pendingLoadPageState,
                            historyParamsState,
                            historyConditionState,
                            summaryDataState,
                            billListState,
                            isFullyLoadedState
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxSize(),
                content = {
                    HistoryBillListContent(
                        smoothList = smoothList,
                        historyParamsState = historyParamsState,
                        lazyListState = lazyListState,
                        flingBehavior = cappedFlingBehavior,
                        billListState = billListState,
                        pendingLoadPageState = pendingLoadPageState,
                        isFullyLoadedState = isFullyLoadedState,
                        filterParamView = filterParamViewCtr,
                        selectedList = selectedHistoriesCtr,
                        coroutineScope = coroutineScope,
                        historyConditionState = historyConditionState,
                        summaryDataState = summaryDataState,
                        keyboardController = keyboardController,
                        callbackRecords = historyCallbackRecords,
                        bookId = resolvedBookId,
                        onNavigate = currentOnNavigate,
                        showMoreState = showMoreState,
                        incomeColor = loadTagColor,
                        expenseColor = complatedLoadTagColor,
                        componentMaxHeight = componentMaxHeight,
                        tempDatePickerTimeState = tempDatePickerTimeState,
                        showDatePickerState = showDatePickerState,
                        initialLoadingState = initialLoadingState,
                        isLoadingMoreState = isLoadingMoreState,
                        isRefreshingState = isRefreshingState,
                        memberRoleState = currentMemberRoleState
                    )
                }
            )
            // Shown only when the first visible index is past 0 and at least one bill is loaded,
            // so an empty list never shows the button.
            if (showToTopButton && billListState.value.isNotEmpty()) {
                Image(
                    painter = painterResource(id = R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = fabPaddingRight.dp,
                            bottom = fabPaddingBottom.dp
                        )
                        .size(fabWidth.dp)
                        .clip(CircleShape)
                        .background(colorResource(id = R.color.color_FFFFFF))
                        .clickable {
                            // Scrolls back to item 0, which is the filter header, not the first
                            // bill.
                            coroutineScope.launch { lazyListState.animateScrollToItem(0) }
                        },
                    contentScale = ContentScale.Fit
                )
            }
        // The picker's upper year is the current year plus one. Confirming goes through
        // datePickerSingleConfirmHandler with the same states that the first-page load uses.
        if (showDatePickerState.value) {
            // 选中日期后关闭弹窗并按新日期重新加载
            DatePickerSingle(
                startYear = 1999, // 最小年份
                endYear = 1 + Calendar.getInstance().get(Calendar.YEAR), // 最大年份，明年
                initialDate = tempDatePickerTimeState.value, // 默认选中日期（格式"yyyy-MM-dd"）
                dateFormat = "yyyy-MM-dd",
                tip = "查看历史日期",
                onConfirm = datePickerSingleConfirmHandler(coroutineScope, showDatePickerState, historyParamsState, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, billListState, isFullyLoadedState),
                onCancel = {
                    //关闭弹窗
                    showDatePickerState.value = false
                },
            )
        }
    }
}


// The paged bills of the history panel with the filter panel as the leading item; a bill row opens
// the car, its toggle adds it to or takes it out of the selection.
@Composable
private fun HistoryBillListContent(
    smoothList: SmoothPagedListDataSource<Bill>,
    historyParamsState: MutableState<HistoryQueryParams>,
    lazyListState: LazyListState,
    flingBehavior: FlingBehavior,
    billListState: MutableState<List<Bill>>,
    pendingLoadPageState: MutableIntState,
    isFullyLoadedState: MutableState<Boolean>,
    filterParamView: HistoryFilterPanelParamView,
    selectedList: List<HistorySelectedTagItem>,
    coroutineScope: CoroutineScope,
    historyConditionState: MutableState<HistoryCondition>,
    summaryDataState: MutableState<ComponentsStatStatisticsSummaryData>,
    keyboardController: KeyboardCustomController?,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    bookId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    showMoreState: MutableState<Boolean>,
    incomeColor: Color,
    expenseColor: Color,
    componentMaxHeight: Dp,
    tempDatePickerTimeState: MutableState<String>,
    showDatePickerState: MutableState<Boolean>,
    initialLoadingState: MutableState<Boolean>,
    isLoadingMoreState: MutableState<Boolean>,
    isRefreshingState: MutableState<Boolean>,
    memberRoleState: MutableState<String>
) {
    // The state wrapper is passed on to the pickers and the filter page so that their event
    // callbacks, which run after navigation, call the latest lambda.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // A picked person list replaces one filter and restarts paging.
    fun openPicker(title: String, slot: String, current: List<PersonFilterRef>, loader: suspend () -> List<PersonFilterRef>, apply: (HistoryQueryParams, List<PersonFilterRef>) -> Unit) =
        openPersonPicker(coroutineScope, bookId, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyParamsState, historyConditionState, summaryDataState, billListState, isFullyLoadedState, callbackRecords, latestOnNavigate, title, slot, current, loader) { picked ->
            cashbookStatisticsHistoryPanelEditParams(historyParamsState) {
                // The caller's setter writes the picked list into the params, and pageIndex is
                // reset to 1 in the same edit because a first-page reload follows.
                apply(it, picked)
                it.pageIndex = 1
            }
        }
    // The data source pages through the request function with the page number supplied by
    // SmoothPagedList. Each loaded page is passed to the listener, which keeps the bill list and
    // page counters in step with the source.
    SmoothPagedList(
        smoothList,
        { page -> cashbookStatisticsHistoryPanelRequestSmoothPage(historyParamsState, page) },
        Modifier.fillMaxSize(),
        lazyListState,
        flingBehavior,
        onPageLoaded = SmoothPageLoadedListener(smoothList, billListState, pendingLoadPageState, isFullyLoadedState),
        headerContent = {
            item(key = "filter", contentType = "statistics_history_filter") {
                // Payer and payee filters exclude each other. Picking payers clears the payee list
                // and picking payees clears the payer list. Each picker gets its own slot, which
                // is the event name that registerCallback keys by.
                CashbookStatisticsHistoryFilterPanel(
                    param = filterParamView,
                    selectedList = selectedList,
                    onStartDateChange = { openDatePickerSingle(historyParamsState, tempDatePickerTimeState, showDatePickerState) },
                    onStartPricePicker = { openPriceKeyboard(keyboardController, historyParamsState, coroutineScope, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, billListState, isFullyLoadedState, true) },
                    onEndPricePicker = { openPriceKeyboard(keyboardController, historyParamsState, coroutineScope, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, billListState, isFullyLoadedState, false) },
                    onSelectAllClick = { cashbookStatisticsHistoryPanelOnSelectAllClick(coroutineScope, historyParamsState, billListState, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, isFullyLoadedState) },
                    onGetcarPersonPick = { openPicker("选择收车人", "getcar", historyParamsState.value.getcarPersons, ::loadGetcarPersons) { p, list -> p.getcarPersons = list } },
                    onSalePersonPick = { openPicker("选择销售人", "sale", historyParamsState.value.salePersons, ::loadSalePersons) { p, list -> p.salePersons = list } },
                    onPayPersonPick = { openPicker("选择付款人", "pay", historyParamsState.value.payPersons, ::loadPayPersons) { p, list -> p.payPersons = list; p.payeePersons = emptyList() } },
                    onPayeePersonPick = { openPicker("选择收款人", "payee", historyParamsState.value.payeePersons, ::loadHistoryPayeePersons) { p, list -> p.payeePersons = list; p.payPersons = emptyList() } },
                    onFilterClick = { onFilterClick(coroutineScope, bookId, historyParamsState, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, billListState, isFullyLoadedState, callbackRecords, latestOnNavigate) },
                    onRemoveSelectedClick = { index -> cashbookStatisticsHistoryPanelOnRemoveSelectedClick(selectedList, coroutineScope, historyParamsState, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, billListState, isFullyLoadedState, index) },
                    onClearSelectedClick = { onClearSelectedClick(coroutineScope, historyParamsState, smoothList, initialLoadingState, isLoadingMoreState, isRefreshingState, pendingLoadPageState, historyConditionState, summaryDataState, billListState, isFullyLoadedState) }
                )
            }
            item(key = "stat", contentType = "statistics_history_stat") {
                // The summary card is the second header item. Its toggle only flips showMoreState,
                // which is cached per book on dispose.
                HistoryStatCard(summaryDataState.value, historyParamsState.value, showMoreState.value, incomeColor, expenseColor) { showMoreState.value = !showMoreState.value }
            }
        },
        footerContent = { historyBottomSpacer(120.dp) },
        emptyContent = { if (initialLoadingState.value) HistoryLoadingState() else HistoryEmptyState() },
        itemContentType = ::historyBillContentType,
        itemContent = { _, bill ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // The row opens the vehicle details through the latest navigation lambda. The
                // status and the member role are passed through unchanged.
                CashbookStatisticsBillItem(item = bill, status = "库存", memberRole = memberRoleState.value, onTap = { openStatisticsVehicleDetails(bill, latestOnNavigate.value) })
                // The toggle is drawn over the row in the same box, and tapping it changes only
                // the selection, not the loaded page.
                CashbookStatisticsToggle(click = bill.click, onTap = { cashbookStatisticsHistoryPanelOnBillSelectClick(coroutineScope, billListState, historyParamsState, summaryDataState, bill) })
            }
        }
    )
}

private fun readBills(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun readSummaryData(state: MutableState<ComponentsStatStatisticsSummaryData>): ComponentsStatStatisticsSummaryData = state.value

private fun readCondition(state: MutableState<HistoryCondition>): HistoryCondition = state.value

internal fun readParams(state: MutableState<HistoryQueryParams>): HistoryQueryParams = state.value

private fun readBillDetailVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeBillDetailVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFilterVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeFilterVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCardDetailsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeCardDetailsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScrollable(state: MutableState<Boolean>): Boolean = state.value

private fun writeScrollable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoadError(state: MutableState<String?>): String? = state.value

private fun readNoMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeNoMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAutoOpenSetting(state: MutableState<Boolean>): Boolean = state.value

private fun writeAutoOpenSetting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTab(state: MutableIntState): Int = state.intValue

private fun readStatusText(state: MutableState<String>): String = state.value

/**
 * Counts as scrolled down once the first item has left the top or is scrolled by at least 100 px.
 * An offset of 99 on item 0 gives false.
 */
private fun isScrolledDown(state: LazyListState): Boolean {
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100
}

/**
 * Accepts any event name and params and does nothing.
 */
internal fun ignoreEvent(@Suppress("UNUSED_PARAMETER") name: String, @Suppress("UNUSED_PARAMETER") params: Map<String, Any>) {}

/**
 * The bill id is the item key for the paging source, so two bills with the same id share one key.
 */
internal fun billKey(bill: Bill): Any = bill.billId

/**
 * Pulls the service's current params into the state and returns them. The first-page load calls it
 * after a successful request.
 */
internal fun syncParams(state: MutableState<HistoryQueryParams>): HistoryQueryParams {
    state.value = bookHistoryBillService.getHistoryParams()
    return readParams(state)
}

/**
 * The service applies the transform and returns the resulting params, which then become the
 * state's value, so both sides hold the same result.
 */
internal fun editParams(state: MutableState<HistoryQueryParams>, transform: HistoryQueryParams.() -> Unit): HistoryQueryParams {
    state.value = bookHistoryBillService.updateHistoryParams(transform)
    return readParams(state)
}

// Registers a one-shot event listener, replacing any earlier one kept for the same event name.
private fun registerCallback(eventCallbackNameMap: MutableMap<String, Pair<String, String>>, pageId: Long, eventName: String, tag: String, onEvent: (Any?) -> Unit): String {
    // Only one listener is kept per event name. A second open of the same picker first removes the
    // listener from the earlier open.
    eventCallbackNameMap[eventName]?.let { (oldCallbackName, oldTag) -> EventUtil.off(oldCallbackName, oldTag) }
    // The tag plus the current time in milliseconds gives each registration its own callback name,
    // which is also the event id handed to the opened page.
    val callbackName = "statistics_history_${tag}_${System.currentTimeMillis()}"
    // Declared as a var before EventUtil.on so that the listener can capture it and unregister
    // itself with the offset that on returns.
    var offset = ""
    offset = EventUtil.on(callbackName) { value ->
        onEvent(value)
        // After each event the page's cached state takes the service's current params.
        historyPanelStateCache[pageId] = (historyPanelStateCache[pageId] ?: HistoryPanelStateCache()).copy(
            param = bookHistoryBillService.getHistoryParams()
        )
        // The listener removes itself after its first event, so each registration handles exactly
        // one result.
        EventUtil.off(callbackName, offset)
        // The entry is removed only if it still points to this callback. A newer registration for
        // the same event name is left in place.
        if (eventCallbackNameMap[eventName]?.first == callbackName) {
            eventCallbackNameMap.remove(eventName)
        }
    }
    // The record lets a later registration for this event name, or
    // resetHistoryStatisticsPanelCache, unregister this listener.
    eventCallbackNameMap[eventName] = callbackName to offset
    return callbackName
}

// With selectAll the ignore list holds the deselected bills, otherwise the selected ones.
private fun applyBillSelectedState(state: MutableState<HistoryQueryParams>, bills: List<Bill>, params: HistoryQueryParams = readParams(state)): List<Bill> {
    // Example: with selectAll true and ignore {5}, bill 5 gets click false and all others true.
    // With selectAll false and the same ignore list, only bill 5 gets click true. The bills are
    // changed in place and the same objects are returned.
    val ignoreSet = params.ignore.toSet()
    return bills.map { bill ->
        val selectedByFilter = bill.billId in ignoreSet
        bill.apply {
            click = if (params.selectAll) {
                selectedByFilter.not()
            } else {
                selectedByFilter
            }
        }
    }
}

/**
 * Fetches only the statistics on the IO dispatcher and replaces the summary. The list and paging
 * are left unchanged.
 */
private suspend fun refreshSummaryOnly(state: MutableState<ComponentsStatStatisticsSummaryData>) {
    val historySummary = withContext(Dispatchers.IO) {
        bookHistoryBillService.getHistoryStatisticsData()
    }
    state.value = historySummary.toHistorySummaryData()
}

/**
 * Loads page 1 and rebuilds all list state from it. The mode chooses the indicator: REFRESH drives
 * the pull spinner, DIALOG shows the Uni loading dialog. Any other mode shows neither.
 */
internal suspend fun cashbookStatisticsHistoryPanelLoadFirstPage(
    smoothSource: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadMoreGuard: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    queryParams: MutableState<HistoryQueryParams>,
    filterCondition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    historyList: MutableState<List<Bill>>,
    noMore: MutableState<Boolean>,
    mode: LoadMode
) {
    // Skip while another load is still running
    if (loading.value || loadMoreGuard.value) {
        // A skipped pull-to-refresh must still clear its spinner, because the refresher has
        // already set it, while the running load keeps its own flags.
        if (mode == LoadMode.REFRESH) {
            refreshing.value = false
        }
        // Returns without loading, so the request is dropped rather than queued.
        return
    }
    loading.value = true
    // Set for every mode, so a non-refresh load clears any spinner left over from an earlier
    // request.
    refreshing.value = mode == LoadMode.REFRESH
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    try {
        // The source is told a first page is coming before the request, and pageNum is reset to 1
        // before it is used as the request's page.
        smoothSource.beginFirstPage()
        pageNum.intValue = 1
        // The returned params, with pageIndex already 1, are used below to mark the selection on
        // the new bills, not the value read before the edit.
        val requestParams = cashbookStatisticsHistoryPanelEditParams(queryParams) { it.pageIndex = 1 }
        val data = withContext(Dispatchers.IO) {
            // Only the page number and size are passed here. The filter values are not arguments
            // of this call.
            bookHistoryBillService.getHistoryList(
                pageNum.intValue,
                PAGE_SIZE
            )
        }
        // Condition, summary and bills are all taken from one response, so they always describe
        // the same request.
        filterCondition.value = data.condition
        summaryData.value = data.data.toHistorySummaryData()
        historyList.value = applyBillSelectedState(
            queryParams,
            data.list,
            requestParams
        )
        val displayItems = historyList.value
        // The total is never below the rows received: a reported total of 0 with 12 bills becomes
        // 12.
        val totalCount = data.total.coerceAtLeast(historyList.value.size)
        // A page size of 0 or less in the response falls back to PAGE_SIZE.
        val pageSize = if (data.pageSize > 0) data.pageSize else PAGE_SIZE
        // Example: 12 bills with lastPage false still counts as the last page, because 12 is less
        // than 20.
        val lastPage = data.lastPage || historyList.value.size < PAGE_SIZE
        smoothSource.initialize(
            SmoothPagedListPage(
                items = displayItems,
                total = totalCount,
                totalPage = data.totalPage,
                pageSize = pageSize,
                lastPage = lastPage
            )
        )
        // noMore mirrors what was handed to the source, so the panel and the source agree on
        // whether more pages exist.
        noMore.value = lastPage
        // Re-reads the service params after the load, so the state holds whatever the service
        // stores after the request.
        syncParams(queryParams)
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine ends, but the dialog is closed first. The
        // finally block still clears the flags.
        if (e is CancellationException) {
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
            throw e
        }
        // On any other failure the list, the source and the summary are emptied. noMore is set to
        // false so a later load is not treated as already complete.
        historyList.value = emptyList()
        smoothSource.restoreCached(emptyList())
        summaryData.value = ComponentsStatStatisticsSummaryData()
        noMore.value = false
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } finally {
        // All three flags are cleared on every exit, including loadMoreGuard, so a failed load
        // never leaves the guard set.
        loading.value = false
        refreshing.value = false
        loadMoreGuard.value = false
    }
}
/**
 * Loads one later page for SmoothPagedList. It applies the current selection and applies the same
 * total and last-page rules as the first-page load.
 */
internal suspend fun cashbookStatisticsHistoryPanelRequestSmoothPage(queryParams: MutableState<HistoryQueryParams>, page: Int): SmoothPagedListPage<Bill> {
    val data = withContext(Dispatchers.IO) {
        bookHistoryBillService.getHistoryList(
            page,
            PAGE_SIZE
        )
    }
    val billList = applyBillSelectedState(queryParams, data.list)
    // This counts the rows up to and including this page. For example, page 3 with 7 bills gives 2
    // × 20 + 7 = 47.
    val displayedTotal = (page - 1) * PAGE_SIZE + billList.size
    // The total is never below the rows shown: a reported total of 40 on that page becomes 47.
    val totalCount = data.total.coerceAtLeast(displayedTotal)
    val pageSize = if (data.pageSize > 0) data.pageSize else PAGE_SIZE
    val lastPage = data.lastPage || billList.size < PAGE_SIZE
    return SmoothPagedListPage(
        items = billList,
        total = totalCount,
        totalPage = data.totalPage,
        pageSize = pageSize,
        lastPage = lastPage
    )
}

/**
 * Called after each page is loaded. The bill list is taken from the source's full list of loaded
 * items rather than from the page alone.
 */
fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<Bill>,
    billList: MutableState<List<Bill>>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    loadedPageNum: Int,
    page: SmoothPagedListPage<Bill>,
) {
    billList.value = source.loadedItems()
    // The page counter never moves backward: if the count is 3 and page 2 loads again, it stays 3.
    pageNum.intValue = maxOf(pageNum.intValue, loadedPageNum)
    // The last-page flag follows the page just loaded, so a reload of an earlier page can set it
    // back to false.
    lastPage.value = page.lastPage
}

// Loads the candidate persons in the background, then opens the multi-select contact page.
// When the picked list differs from the current one, the history list is reloaded.
private fun openPersonPicker(
    scope: CoroutineScope,
    bookId: Long,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<HistoryQueryParams>,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(route: String, params: Map<String, Any?>) -> Unit>,
    title: String,
    slot: String,
    currentList: List<PersonFilterRef>,
    loader: suspend () -> List<PersonFilterRef>,
    onPicked: (List<PersonFilterRef>) -> Unit
) {
    // Hidden before the async load so that no open keyboard remains over the contact page.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The candidate list is loaded before anything is registered, so a loader failure
            // leaves no listener and opens no page.
            val list = withContext(Dispatchers.IO) { loader() }
            // The slot serves as both the event name and the tag, so reopening the same picker
            // replaces its pending listener, while different slots can wait at the same time.
            val callbackId = registerCallback(callbackRecords, bookId, slot, slot) { result ->
                val list = toPersonFilterRefList(result)
                // The picked list is compared with the list that was current when the picker
                // opened. An unchanged pick changes no params and starts no reload.
                if (list != currentList) {
                    // Params are edited before the reload is launched, so the first-page load
                    // reads the new person filter.
                    onPicked(list)
                    scope.launch {
                        cashbookStatisticsHistoryPanelLoadFirstPage(source, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
                    }
                }
            }
            // The loading indicator is closed before navigating. The catch below closes it when
            // the load or the registration fails.
            Uni.hideLoading()
            // The callback name is sent under both event and callbackId, so the contact page can
            // reply using either key.
            latestOnNavigate.value(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to title,
                    "itemList" to list.map { it.toMapValue() },
                    "curList" to currentList.map { it.toMapValue() },
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "bookId" to bookId
                )
            )
        } catch (_: Exception) {
            // Any failure is swallowed after closing the loading indicator, so the picker simply
            // does not open.
            Uni.hideLoading()
        }
    }
}

// Loads the filter options and the hechePerson list, registers the result callback and
// opens the filter page with the current filter state.
internal fun onFilterClick(
    scope: CoroutineScope,
    cacheBookId: Long,
    paramState: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<HistoryCondition>,
    summaryDataState: MutableState<ComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // Hidden before the two async loads that run before the filter page opens.
    Uni.hideKeyboard()

    scope.launch {
        Uni.showLoading()
        try {
            // The two option loads run one after the other on the IO dispatcher. If either throws,
            // the filter page is not opened.
            val filterApiResult = withContext(Dispatchers.IO) { getDelFilters() }
            val filterListData = filterApiResult
            val hechePersonApiResult = withContext(Dispatchers.IO) { getHechePersonList() }
            val hechePersonListData = hechePersonApiResult

            // Applies the filter page's result and reloads the list only when the params changed
            val key = registerCallback(callbackRecords, cacheBookId, "filter", "filter") { result ->
                val map = result.asMap() ?: emptyMap()
                // The copy is taken before the edit, so the comparison below sees the params as
                // they were before this result was applied.
                val cur = paramState.value.copy()

                // Every filter field is overwritten from the result, so a key the page leaves out
                // is replaced by whatever the converters return for it.
                val updated = cashbookStatisticsHistoryPanelEditParams(paramState) {
                    it.apply {
                        filters = map["filters"].asStringList()
                        getcarChannels = map["getcarChannels"].asStringList()
                        carLabels = map["carLabels"].asStringList()
                        carports = map["carports"].asStringList()
                        payAccounts = map["payAccounts"].asStringList()
                        customerSources = map["customerSources"].asStringList()
                        saletype = map["saletype"].asString()
                        loan = map["loan"].asStringList()
                        churus = map["churus"].asStringList()
                        reports = map["reports"].asStringList()
                        items = map["items"].asStringList()
                        links = toLinkBookFilterRefList(map["links"])
                        kaipiaos = map["kaipiaos"].asStringList()
                        hechePersons = toPersonFilterRefList(map["hechePersons"])
                        // A brand without a non-blank carBrandId is stored as a default
                        // BrandFilterInfo.
                        brandInfo = map["brand"].toBrandFilterInfo()
                            ?.takeIf { info -> info.carBrandId.isNotBlank() }
                            ?: BrandFilterInfo()
                        pageIndex = 1
                    }
                }

                // If the applied result equals the earlier params, the listener stops here and no
                // reload starts.
                if (updated == cur) return@registerCallback

                scope.launch {
                    cashbookStatisticsHistoryPanelLoadFirstPage(
                        smoothList, loadingState, loadingMoreState, refreshingState,
                        pageNumState, paramState, conditionState, summaryDataState,
                        billListState, lastPageState, LoadMode.DIALOG
                    )
                }
            }

            // Snapshots taken when the page opens. The page receives these values and not later
            // changes.
            val p = paramState.value
            val c = conditionState.value

            // The indicator is closed just before navigation. Failures are handled by the catch,
            // which closes it too.
            Uni.hideLoading()
            // The page receives the option lists from the first load, the current condition and
            // params, a set of show flags, and the callback name under both event and callbackId.
            latestOnNavigate.value(
                "pages/book/common/search_filter/search_filter", mapOf(
                    "title" to "筛选",
                    "carportList2" to filterListData["carport"].asStringList(),
                    "carLabelList2" to filterListData["carLabel"].asStringList(),
                    "payAccountList2" to filterListData["payAccounts"].asStringList(),
                    "customerSourcesList2" to filterListData["customerSource"].asStringList(),
                    "getcarChannelList2" to filterListData["getcarChannel"].asStringList(),
                    "carportList" to c.carport,
                    "filterList" to c.filter,
                    "getcarChannelList" to c.getcarChannel,
                    "carLabelList" to c.carLabel,
                    "loanList" to c.loan,
                    "carports" to p.carports,
                    "filters" to p.filters,
                    "getcarChannels" to p.getcarChannels,
                    "customerSources" to p.customerSources,
                    "carLabels" to p.carLabels,
                    "links" to p.links.map { it.toMapValue() },
                    "kaipiaos" to p.kaipiaos,
                    "hechePersons" to p.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersonListData.map {
                        mapOf("name" to it.name, "userId" to it.userId, "portrait" to "")
                    },
                    "payAccounts" to p.payAccounts,
                    "saletype" to p.saletype,
                    "churus" to p.churus,
                    "reports" to p.reports,
                    "loan" to p.loan,
                    "brand" to p.brandInfo.toMapValue(),
                    "items" to p.items,
                    "showItems" to "history",
                    "showBrand" to true, "showPayAccount" to true,
                    "showCustomerSource" to true, "showSaletype" to true,
                    "showChuru" to true, "showReports" to true,
                    "showHechePersons" to true,
                    "event" to key, "callbackId" to key,
                    "carType" to billListState.value.resolveCarType(), "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // Any failure closes the loading indicator without opening the page.
            Uni.hideLoading()
        }
    }
}

/**
 * Handles the date picker's confirm. The picked day becomes both the start and the end date, so
 * the history covers one day, and the list reloads from page 1.
 */
internal fun onDatePickerSingleConfirm(
    scope: CoroutineScope,
    panelDateDialogShown: MutableState<Boolean>,
    panelParams: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    result: DatePickerSingleResult
) {
    // The picker is closed first, so it also closes when the date is blank or unchanged.
    panelDateDialogShown.value = false
    val normalized = result.date.normalizeDateForPicker()
    // A date that normalizes to blank leaves the params and the list as they were.
    if (normalized.isBlank()) return
    val current = readParams(panelParams)
    // Picking the day that is already both start and end causes no edit and no reload.
    if (current.startDate == normalized && current.endDate == normalized) return
    cashbookStatisticsHistoryPanelEditParams(panelParams) {
        it.startDate = normalized
        it.endDate = normalized
        // pageIndex is reset in the same edit so that the reload starts from page 1.
        it.pageIndex = 1
    }
    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            smoothList,
            panelLoading,
            panelLoadingMore,
            panelRefreshing,
            panelPageNum,
            panelParams,
            panelCondition,
            panelSummaryData,
            panelBillList,
            panelLastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * 全选操作
 */

internal fun cashbookStatisticsHistoryPanelOnSelectAllClick(
    scope: CoroutineScope,
    param: MutableState<HistoryQueryParams>,
    billList: MutableState<List<Bill>>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    lastPage: MutableState<Boolean>
) {
    // Pressing the button toggles selectAll from its current value.
    val old = readParams(param).selectAll
    val newSelect = !old
    // 按 billId 收集排除列表（selectAll 为 true 表示全选）
    val ignore = mutableListOf<Long>()
    // Every bill's click is set to the new state before the checks. With old false the first
    // branch sees click true, and with old true the second branch sees click false, so neither
    // adds an id and the ignore list comes out empty.
    val billsSnapshot = billList.value
        .map { b ->
            val newClick = !old
            b.click = newClick
            if (!old) {
                if (!b.click) ignore.add(b.billId)
            } else {
                if (b.click) ignore.add(b.billId)
            }
            b
        }
    billList.value = billsSnapshot

    // The new selectAll flag and the empty ignore list go to the service in one edit, together
    // with the reset to page 1.
    cashbookStatisticsHistoryPanelEditParams(param) {
        it.selectAll = newSelect
        it.ignore = ignore
        it.pageIndex = 1
    }

    // The first page is reloaded so that the summary and the marks on the bills follow the new
    // selection.
    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            source,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            param,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * 单单据选择点击
 */
internal fun cashbookStatisticsHistoryPanelOnBillSelectClick(
    scope: CoroutineScope,
    billList: MutableState<List<Bill>>,
    param: MutableState<HistoryQueryParams>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    bill: Bill
) {
    // The bill object is changed in place, and a new list holding the same bills is then assigned
    // to the state.
    bill.click = !bill.click
    billList.value = billList.value.toList()

    // 按 billId 管理排除列表
    val newIgnore = readParams(param).ignore.toMutableList()
    val billId = bill.billId
    val exists = newIgnore.contains(billId)

    // Example: with selectAll true, unchecking bill 7 adds 7 and checking it again removes it.
    // With selectAll false, checking bill 7 adds it and unchecking removes it. An id already
    // present is not added twice.
    if (readParams(param).selectAll) {
        // 全选时，取消勾选 -> 加到排除列表；重新勾选 -> 移出排除列表
        if (!bill.click && !exists) {
            newIgnore.add(billId)
        } else if (bill.click) {
            newIgnore.remove(billId)
        }
    } else {
        // 非全选时，勾选 -> 加入（剔除）列表；取消 -> 从列表移除
        if (bill.click && !exists) {
            newIgnore.add(billId)
        } else if (!bill.click) {
            newIgnore.remove(billId)
        }
    }
    // Only the ignore list is edited. pageIndex is kept and the list is not reloaded.
    cashbookStatisticsHistoryPanelEditParams(param) {
        it.ignore = newIgnore
    }

    scope.launch {
        // Only the summary is fetched again, so the totals follow the selection while the loaded
        // pages stay as they are.
        refreshSummaryOnly(summaryData)
    }
}

// Opens the single date picker, preset to the start date or to yesterday when none is set
internal fun openDatePickerSingle(
    paramState: MutableState<HistoryQueryParams>,
    selectedDate: MutableState<String>,
    showDatePickerSingle: MutableState<Boolean>
) {
    // When the start date normalizes to blank, the picker opens on the day before today, formatted
    // with dateFormatter.
    var ds = paramState.value.startDate.normalizeDateForPicker()
    if (ds.isBlank()) {
        ds = LocalDate.now().minusDays(1).format(dateFormatter)
    }
    selectedDate.value = ds
    Uni.hideKeyboard()
    // The picker becomes visible only after its initial date is set, so it opens on that date.
    showDatePickerSingle.value = true
}
