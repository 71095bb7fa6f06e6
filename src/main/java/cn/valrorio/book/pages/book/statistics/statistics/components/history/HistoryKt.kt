package cn.valrorio.book.pages.book.statistics.statistics.components.history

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

/**
 * Number of bills requested per page.
 */
private const val PAGE_SIZE = 20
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
    // Clearing all three maps and the service params means the next panel for any book starts from
    // defaults.
    historyListScrollCache.clear()
    historyPanelStateCache.clear()
    historyCallbackRecords.clear()
    bookHistoryBillService.resetHistoryParams()
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsHistoryPanel(
    modifier: Modifier = Modifier,
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    active: Boolean = true,
    keyboardController: KeyboardCustomController? = null
) {
    val coroutineScope = rememberCoroutineScope()
    // A bookId of zero or below falls back to the current book from bookService. It is
    // re-evaluated only when bookId changes.
    val resolvedBookId = remember(bookId) { if (bookId > 0L) bookId else bookService.getBookId() }

    // 缓存（LazyColumn 滚动位置与页面状态）
    val cachedScroll = remember(resolvedBookId) { historyListScrollCache[resolvedBookId] ?: (0 to 0) }
    // This is null on the first visit to a book or after resetHistoryStatisticsPanelCache, so
    // every state below falls back to its default.
    val cached = remember(resolvedBookId) { historyPanelStateCache[resolvedBookId] }

    // 限制最大惯性速度的 FlingBehavior
    val density = LocalDensity.current
    val defaultFlingBehavior = ScrollableDefaults.flingBehavior()
    // The cap is in pixels per second, so it scales with density. At density 3.0 it gives 10500
    // px/s.
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }
    // This is keyed on both values so a density or default-fling change builds a new capped
    // behaviour.
    val cappedFlingBehavior = remember(defaultFlingBehavior, maxFlingVelocity) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // The sign is kept and only the magnitude is clamped. The default behaviour still
                // decays the fling and returns any unconsumed velocity.
                val velocity = initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                return with(defaultFlingBehavior) { performFling(velocity) }
            }
        }
    }

    // 列表滚动状态（缓存窗口前后各半屏，恢复缓存的滚动位置）
    val cacheWindow = remember { LazyLayoutCacheWindow(0.5f, 0.5f) }
    // The index and offset are read only when the state is first created. Later changes to the
    // cache do not move an existing list.
    val lazyListState = rememberLazyListState(
        cacheWindow = cacheWindow,
        initialFirstVisibleItemIndex = cachedScroll.first,
        initialFirstVisibleItemScrollOffset = cachedScroll.second
    )

    // 分页数据源（优先复用缓存）
    val smoothList = remember(resolvedBookId) {
        // Reusing the cached source keeps the pages already loaded. Otherwise a new one starts
        // with PAGE_SIZE items per page.
        cached?.smoothList ?: SmoothPagedListDataSource<Bill>(PAGE_SIZE, false, true) { pageNum ->
            smoothListLoader(pageNum)
        }
    }

    // Lambdas handed down always call the latest onNavigate without being recreated when the
    // caller passes a new one.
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
        // On a first visit, the params come from bookHistoryBillService, so values left there
        // earlier apply to this book.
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
        // Restoring lastPage stops a request for a page past the end after returning to a book.
        mutableStateOf(cached?.lastPage ?: false)
    }

    // 当前账簿成员角色
    val currentMemberRoleState = remember(resolvedBookId) {
        mutableStateOf(cached?.memberRole ?: "成员")
    }

    // 账单首屏是否已加载完成
    val billListLiveItemsInitiated = remember(resolvedBookId) {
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
    // This recomputes only when the params value changes by equality. At that moment
    // historyParamsState.value is the same as panelParams.
    val selectedHistoriesCtr = remember(panelParams) {
        buildSelectedList(historyParamsState.value)
    }
    val filterParamViewCtr = remember(panelParams) {
        toFilterPanelParamView(historyParamsState.value)
    }
    // 是否展示回到顶部按钮
    val showToTopButton by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // frame.
        derivedStateOf {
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
        if (active && !billListLiveItemsInitiated.value) {
            reloadHistoryBills(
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
            // The flag is set only after the reload returns. If the effect is cancelled mid-load
            // because active changed, the flag stays false and the next activation loads again.
            billListLiveItemsInitiated.value = true
        }
    }

    // 离开时同步滚动位置与页面状态到缓存
    DisposableEffect(Unit) {
        // Runs only when the panel leaves composition, because the effect is keyed on Unit. The
        // entries it writes are what a later panel for the same book id reads back as cachedScroll
        // and cached.
        onDispose {
            historyListScrollCache[resolvedBookId] =
                lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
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

    // Children are stacked in order, so the to-top button draws over the list and the date picker
    // over both.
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
                        reloadHistoryBills(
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
            // The button shows only once the first item has scrolled out of view and there is at
            // least one bill.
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
                            // animateScrollToItem suspends, so it runs in the composition's scope
                            // and is cancelled if the panel leaves.
                            coroutineScope.launch { lazyListState.animateScrollToItem(0) }
                        },
                    contentScale = ContentScale.Fit
                )
            }
        if (showDatePickerState.value) {
            // 选中日期后关闭弹窗并按新日期重新加载
            fun onHistoryDateSelect(date: String) {
                // The picker is hidden before the reload starts, so it closes at once instead of
                // waiting for the data.
                showDatePickerState.value = false
                coroutineScope.launch {
                    applyHistoryDate(
                        date,
                        historyParamsState,
                        smoothList,
                        initialLoadingState,
                        isLoadingMoreState,
                        isRefreshingState,
                        pendingLoadPageState,
                        historyConditionState,
                        summaryDataState,
                        billListState,
                        isFullyLoadedState
                    )
                }
            }
            DatePickerSingle(
                minYear = 1999, // 最小年份
                maxYear = 1 + Calendar.getInstance().get(Calendar.YEAR), // 最大年份，明年
                defaultDate = tempDatePickerTimeState.value, // 默认选中日期（格式"yyyy-MM-dd"）
                formatter = "yyyy-MM-dd",
                dialogTitle = "查看历史日期",
                isFullDatePicker = false, // 如果你只需要年月，则将此参数设置为false
                onSelect = ::onHistoryDateSelect,
                onCancel = {
                    //关闭弹窗
                    showDatePickerState.value = false
                },
            )
        }
    }
}
