package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.setValue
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
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.getBookStatisticsStockService
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.getBookService
import kotlinx.coroutines.launch
import java.util.Calendar

private val stockDateTypeOptions = listOf("收车日期", "上牌日期")

/**
 * These maps live at file level, so they outlive the composable and keep state per book id for the
 * life of the process. Nothing shown removes entries.
 */
private val stockListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()
private val stockPanelStateCache = mutableMapOf<Long, StockPanelStateCache>()
private val stockCallbackRecords = mutableMapOf<String, Pair<String, String>>()

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsStockPanel(
    modifier: Modifier = Modifier,
    bookId: Long = 0,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    active: Boolean = true,
    keyboardController: KeyboardCustomController? = null,
) {
    val coroutineScope = rememberCoroutineScope()
    // A bookId of 0 or less means the current book from getBookService is used. Everything cached
    // below is keyed by this resolved id.
    val id = remember(bookId) { if (bookId > 0) bookId else getBookService().getBookId() }
    
    // 缓存上次滚动位置
    val lastScrollPosition = remember(id) { stockListScrollCache[id] ?: Pair(0, 0) }
    // This is null on the first visit to a book, so each state below falls back to its own
    // default.
    val cachedState = remember(id) { stockPanelStateCache[id] }

    // 限制列表惯性滑动的最大速度
    val density = LocalDensity.current
    val defaultFling = ScrollableDefaults.flingBehavior()
    // The cap is 3500dp per second, converted to px for this screen. At density 3.0 that is 10500
    // px/s.
    val maxVelocityPx = with(density) { 3500.dp.toPx() }
    // Keyed on density-derived px, so a density change rebuilds the capped behavior.
    val cappedFlingBehavior = remember(defaultFling, maxVelocityPx) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // coerceIn keeps the sign, so flings in both directions are capped to the same
                // speed.
                val velocity = initialVelocity.coerceIn(-maxVelocityPx, maxVelocityPx)
                return with(defaultFling) { performFling(velocity) }
            }
        }
    }
    // 列表缓存区域：前后各0.5倍可视区域
    val cacheWindow = remember { LazyLayoutCacheWindow(aheadFraction = 0.5f, behindFraction = 0.5f) }
    // The cached index and offset only apply when this state is first created. Later changes to
    // lastScrollPosition do not move the list.
    var listState = rememberLazyListState(
        cacheWindow = cacheWindow,
        lastScrollPosition.first,
        lastScrollPosition.second
    )

    // 分页数据源
    val smoothList = remember(id) {
        // The cached data source is reused, so pages already loaded stay after returning. The
        // fallback loader returns an empty page with hasNextPage false, so paging stops after the
        // first request.
        cachedState?.smoothList ?: SmoothPagedListDataSource(20, false, true) { pageNum ->
            val pageSizeVal = 20
            cn.valrorio.common.components.PagedData(
                items = emptyList(),
                total = 0,
                pageNum = pageNum,
                pageSize = pageSizeVal,
                hasNextPage = false
            )
        }
    }
    // The item lambdas read these holders, so they always call the latest onNavigate without being
    // rebuilt.
    val updatedOnNavigate = rememberUpdatedState(onNavigate)
    val updatedActive = rememberUpdatedState(active)
    val callbackRecords = stockCallbackRecords
    
    var billList by remember(id) { mutableStateOf(cachedState?.billList ?: emptyList()) } // 统计列表
    var summaryData by remember(id) { mutableStateOf(cachedState?.summaryData ?: StockComponentsStatStatisticsSummaryData()) } // 统计数据
    var statConditions by remember(id) { mutableStateOf(cachedState?.condition ?: StockStatCondition()) } // 统计条件
    var bookStatParams by remember(id) { mutableStateOf(cachedState?.param ?: getBookStatisticsStockService().getStockStatParams()) }
    
    // 其他状态变量
    var pageLoading by remember(id) { mutableStateOf(cachedState?.showMore ?: false) } // 是否正在努力加载更多数据

    // These flags use plain remember with no id key. They are not stored in the panel cache, so
    // they reset when the panel is recreated.
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }

    var lastPage by remember(id) { mutableStateOf(cachedState?.lastPage ?: false) }
    var currentMemberRole by remember(id) { mutableStateOf(cachedState?.memberRole ?: "成员") }
    var initialLoaded by remember(id) { mutableStateOf(cachedState?.initialLoaded ?: false) }
    var pageNum by remember(id) { mutableIntStateOf(cachedState?.pageNum ?: 1) }
    var showStockFilterDrawer by remember { mutableStateOf(false) }
    var stockDateTypeValue by remember { mutableStateOf("收车日期") }
    var stockStartDate by remember { mutableStateOf("") }
    var stockEndDate by remember { mutableStateOf("") }
    var stockDateTypeHeight by remember { mutableIntStateOf(0) }
    val stockFilterDrawerHeight = (LocalConfiguration.current.screenHeightDp * 0.2f).dp
    val selectedList = remember(bookStatParams) { buildSelectedList(bookStatParams) }
    val initialParam = remember(bookStatParams) { toFilterPanelParamView(bookStatParams) }
    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame.
    val showBackToTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    val amountColor = colorResource(
        if (isAllCostBalance(summaryData)) R.color.color_C40000 else R.color.color_279F45
    )

    // initialLoaded becomes true the first time the panel is active. It never goes back to false
    // here.
    LaunchedEffect(active) {
        if (active && !initialLoaded) {
            initialLoaded = true
        }
    }

    // 离开时保存滚动位置和面板状态
    DisposableEffect(Unit) {
        // Runs once when the panel leaves composition and reads the values current at that moment.
        // Both caches are written under the same id.
        onDispose {
            // 保存滚动位置
            stockListScrollCache[id] = Pair(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
            stockPanelStateCache[id] = StockPanelStateCache(
                billList = billList,
                summaryData = summaryData,
                condition = statConditions,
                param = bookStatParams,
                showMore = pageLoading,
                lastPage = lastPage,
                memberRole = currentMemberRole,
                initialLoaded = initialLoaded,
                pageNum = pageNum,
                smoothList = smoothList
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // 下拉刷新
        Refresher(
            isRefreshing = isRefreshing,
            onRefresh = {
                coroutineScope.launch {
                    isRefreshing = true
                    // Paging restarts from page 1 with the last-page flag cleared.
                    pageNum = 1
                    lastPage = false
                    isRefreshing = false
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {

            // 列表内容区域
            SmoothPagedListView(
                items = billList,
                dataSource = smoothList,
                listState = listState,
                generalDrawerModifier = Modifier,
                topContent = null,
                centeredContent = if (pageLoading && billList.isEmpty() && smoothList.hasMore) {
                    { Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = colorResource(R.color.basic_color)) } }
                } else null,
                itemContent = { item ->
                    ItemStockList(
                        item = item,
                        onNavigate = { route, extras -> updatedOnNavigate.value(route, extras) }
                    )
                },
                itemKey = { item -> item.id?.toLong() ?: 0L },
                centeredContentPadding = PaddingValues(0.dp)
            )
        }

        // Shown only once the first row has scrolled past the top and there is something to scroll
        // back to.
        if (showBackToTop && billList.isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 80.dp)
                    .size(45.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable {
                        // animateScrollToItem suspends, so it runs in the panel's coroutine scope.
                        coroutineScope.launch { listState.animateScrollToItem(0) }
                    },
                contentScale = ContentScale.Fit
            )
        }

        // 日期选择器
        if (showStockFilterDrawer) {
            DatePickerBoth(
                stockDateTypeOptions = stockDateTypeOptions,
                stockDateTypeConfigList = stockDateTypeConfigList,
                value = stockDateTypeValue,
                year = 1999,
                month = Calendar.getInstance().get(Calendar.YEAR)+1,
                startDate = stockStartDate,
                endDate = stockEndDate,
                type = stockDateTypeHeight,
                showTime = false,
                onSelect = { showStockFilterDrawer = false },
                onDismiss = { showStockFilterDrawer = false }
            )
        }
    }

}
