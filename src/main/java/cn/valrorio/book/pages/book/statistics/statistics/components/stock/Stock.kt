/*
 * Shows the stock statistics panel for one cashbook: a paged bill list that starts with a filter
 * panel and a summary card, plus pull-to-refresh, a back-to-top button and a date-range picker.
 * The query parameters live in bookStatisticsStockService. editParams and syncParam write or read
 * them there and copy the result into Compose state, which the UI reads. The filter handlers here
 * reload through cashbookStatisticsStockPanelLoadFirstPage, which fetches page 1 with its summary
 * and conditions and seeds the SmoothPagedListDataSource that pages further. Pickers on other
 * pages answer through one-shot EventUtil listeners kept in stockCallbackRecords, and per-book
 * caches keep the scroll position and panel state between visits.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.book.services.StockStatListResult
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.CashbookStatisticsStockFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.CashbookStatisticsStockStatCard
import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import java.time.format.DateTimeFormatter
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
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
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import kotlin.math.max
import cn.valrorio.common.models.PersonFilterRef
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockFilterPanelParamView
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.models.BrandFilterInfo
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockStatisticsStatCard
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockSelectedTagItem
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsLineItem
import cn.valrorio.common.models.LinkBookFilterRef
import java.time.YearMonth
import org.json.JSONArray

/**
 * PAGE_SIZE is both the row count asked for in each request and the limit for calling a page the
 * last one. A page that returns, say, 13 rows is treated as final even when the server's lastPage
 * flag is false.
 */
private const val PAGE_SIZE = 20
/**
 * Route paths of the search filter page and the multi-contact picker page that the panel opens.
 */
private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"
private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

/**
 * Field indexes handed to the date opener and kept in stockDateFieldState, which becomes
 * DatePickerBoth's initialActiveDateField: 0 opens the picker on the start date and 1 on the end
 * date.
 */
private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1

/**
 * The two date bases the statistics can use. Each text is also the key matched against dateType in
 * the picker configs below and in resolvePickerDateType.
 */
private const val DATE_TYPE_GET_CAR = "收车日期"
private const val DATE_TYPE_INUSE = "上牌日期"
/**
 * Order matters: onDateTypeClick indexes this list with the action sheet's tapIndex, so index 0
 * picks DATE_TYPE_GET_CAR and index 1 picks DATE_TYPE_INUSE.
 */
private val stockDateTypeOptions = listOf(DATE_TYPE_GET_CAR, DATE_TYPE_INUSE)
/**
 * Per-type formats for DatePickerBoth: DATE_TYPE_GET_CAR picks whole days, while DATE_TYPE_INUSE
 * picks only a year and month.
 */
val stockDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(
        dateType = DATE_TYPE_GET_CAR,
        dateFormat = "yyyy-MM-dd"
    ),
    DatePickerBothDateTypeConfig(
        dateType = DATE_TYPE_INUSE,
        dateFormat = "yyyy-MM"
    )
)

private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
/**
 * Scroll position per book id, stored as (first visible item index, pixel offset into that item).
 * It is read once when the panel is remembered for an id and written in onDispose.
 */
internal val stockListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()
/**
 * Panel state per book id. It is written on dispose and again by any fired picker listener. A new
 * panel for the same id seeds its states and its data source from it.
 */
internal val stockPanelStateCache = mutableMapOf<Long, StockPanelStateCache>()
/**
 * Pending picker listeners by slot key ("filter", "getcar", "pay", "payee"). Each maps to (event
 * id, listener handle) so the listener can be turned off before it is replaced or cleared.
 */
internal val stockCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Forgets every cached panel and turns off any listener still waiting for a picker result, so a
 * late result cannot write into cleared state. It then resets the query parameters held by the
 * service.
 */
internal fun resetStockStatisticsPanelCache() {
    stockListScrollCache.clear()
    stockPanelStateCache.clear()
    stockCallbackRecords.values.forEach { (eventId, listener) -> EventUtil.off(eventId, listener) }
    stockCallbackRecords.clear()
    bookStatisticsStockService.resetStockStatParams()
}

/**
 * Page-level entry point. It passes no bookId, so the panel falls back to the book service's
 * current book.
 */
@Composable
fun BookStatisticsStatisticsComponentsStockStockPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsStockPanel(onNavigate = onNavigate)
}


/**
 * States tied to the data are remembered per id and seeded from stockPanelStateCache, so changing
 * the id starts from that id's cache or from the defaults. The loading, refreshing, load-more,
 * drawer and date-picker states are remembered without a key and are never cached, so they start
 * fresh each time the panel enters composition. Every handler below receives the state holders
 * themselves rather than their values, so writes made after a suspension land in this panel's
 * current state.
 */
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
    // A non-positive bookId means the current book is used. For example, Stock() passes none, so
    // the id comes from getBookService().getBookId(). The lookup runs again only when the bookId
    // argument changes.
    val id = remember(bookId) { if (bookId > 0) bookId else getBookService().getBookId() }
    
    // 缓存上次滚动位置
    val lastScrollPosition = remember(id) { stockListScrollCache[id] ?: Pair(0, 0) }
    // This is null for an id not shown before, and every state below then starts from its default.
    val cachedState = remember(id) { stockPanelStateCache[id] }

    // 限制列表惯性滑动的最大速度
    val density = LocalDensity.current
    val defaultFling = ScrollableDefaults.flingBehavior()
    // Caps fling speed at 3500 dp per second, converted to pixels. At density 3.0 that is 10500
    // px, so a 20000 px fling is cut to 10500 px and a 6000 px fling passes unchanged, in either
    // direction.
    val maxVelocityPx = with(density) { 3500.dp.toPx() }
    val cappedFlingBehavior = remember(defaultFling, maxVelocityPx) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                val velocity = initialVelocity.coerceIn(-maxVelocityPx, maxVelocityPx)
                // Delegates to the platform default so only the starting speed changes; the decay
                // and the leftover velocity returned still come from the default.
                return with(defaultFling) { performFling(velocity) }
            }
        }
    }
    // 列表缓存区域：前后各0.5倍可视区域
    val cacheWindow = remember { LazyLayoutCacheWindow(aheadFraction = 0.5f, behindFraction = 0.5f) }
    // Restores the cached index and offset when the panel is recreated for an id. With no cache
    // the list starts at the top.
    var listState = rememberLazyListState(
        cacheWindow = cacheWindow,
        lastScrollPosition.first,
        lastScrollPosition.second
    )

    // 分页数据源
    val smoothList = remember(id) {
        // The cached data source is reused, so pages already loaded stay after returning.
        cachedState?.smoothList ?: SmoothPagedListDataSource<Bill>(PAGE_SIZE, false, true) { bill -> bill.billId }
    }
    // Callbacks and listeners that run after later recompositions read these holders, so they
    // reach the latest onNavigate and active values.
    val updatedOnNavigate = rememberUpdatedState(onNavigate)
    val updatedActive = rememberUpdatedState(active)
    // A process-wide map shared with resetStockStatisticsPanelCache and with every registered
    // picker listener.
    val callbackRecords = stockCallbackRecords
    
    val billListState = remember(id) { mutableStateOf(cachedState?.billList ?: emptyList()) } // 统计列表
    var billList by billListState
    val summaryDataState = remember(id) { mutableStateOf(cachedState?.summaryData ?: StockComponentsStatStatisticsSummaryData()) } // 统计数据
    var summaryData by summaryDataState
    val statConditionsState = remember(id) { mutableStateOf(cachedState?.condition ?: StockStatCondition()) } // 统计条件
    var statConditions by statConditionsState
    // With no cache, the params come from the service, so the panel opens with whatever query the
    // service currently holds.
    val bookStatParamsState = remember(id) { mutableStateOf(cachedState?.param ?: getBookStatisticsStockService().getStockStatParams()) }
    var bookStatParams by bookStatParamsState
    
    // 其他状态变量
    val pageLoadingState = remember(id) { mutableStateOf(cachedState?.showMore ?: false) } // 是否正在努力加载更多数据
    var pageLoading by pageLoadingState

    // isLoadingState and isLoadingMoreState gate cashbookStatisticsStockPanelLoadFirstPage.
    // isLoadingState also chooses between the loading and empty placeholders, and
    // isRefreshingState drives the Refresher spinner.
    val isLoadingState = remember { mutableStateOf(false) }
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    val isLoadingMoreState = remember { mutableStateOf(false) }

    // Restored from the cache so a return visit knows whether more pages remain.
    val lastPageState = remember(id) { mutableStateOf(cachedState?.lastPage ?: false) }
    var lastPage by lastPageState
    // Passed to each bill row. It keeps its default role text until initialLoadCashbookStock,
    // which receives this holder, sets it.
    val currentMemberRoleState = remember(id) { mutableStateOf(cachedState?.memberRole ?: "成员") }
    var currentMemberRole by currentMemberRoleState
    val initialLoadedState = remember(id) { mutableStateOf(cachedState?.initialLoaded ?: false) }
    var initialLoaded by initialLoadedState
    // The highest page loaded so far, starting at 1. It is cached so a return visit keeps counting
    // from where it stopped.
    val pageNumState = remember(id) { mutableIntStateOf(cachedState?.pageNum ?: 1) }
    var pageNum by pageNumState
    // While true, the DatePickerBoth at the bottom of the Box is composed.
    val showStockFilterDrawerState = remember { mutableStateOf(false) }
    var showStockFilterDrawer by showStockFilterDrawerState
    // Date-picker inputs filled by the opener just before showStockFilterDrawer turns true. The
    // date type starts as DATE_TYPE_GET_CAR's text, and these live only while the panel is
    // composed.
    val stockDateTypeValueState = remember { mutableStateOf("收车日期") }
    val stockStartDateState = remember { mutableStateOf("") }
    val stockEndDateState = remember { mutableStateOf("") }
    val stockDateFieldState = remember { mutableIntStateOf(0) }
    // Both are rebuilt only when bookStatParams changes to a value that is not equal to the old
    // one. The filter panel and its selected-tag row read from them.
    val selectedList = remember(bookStatParams) { buildSelectedList(bookStatParams) }
    val initialParam = remember(bookStatParams) { bookStatParams.toFilterPanelParamView() }
    // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel. It is
    // true once the first visible item is past the filter header.
    val showBackToTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // The colour follows the sign: when allCost contains a minus sign, color_C40000 is used;
    // otherwise color_279F45 is used.
    val amountColor = colorResource(
        if (summaryData.isAllCostBalance()) R.color.color_C40000 else R.color.color_279F45
    )

    // The first activation loads the first page; initialLoaded keeps a return visit from loading
    // again.
    LaunchedEffect(active) {
        // Restarts on every change of active and cancels a run still in progress. The loader gets
        // the holders, so it writes straight into this panel's state.
        initialLoadCashbookStock(active, id, initialLoadedState, bookStatParamsState, currentMemberRoleState, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState)
    }

    // 离开时保存滚动位置和面板状态
    DisposableEffect(id) {
        // Runs when the panel leaves composition or the id changes and reads the values current at that moment.
        // Both caches are written under the same id.
        onDispose {
            // 保存滚动位置
            stockListScrollCache[id] = Pair(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
            // showMore stores pageLoading, the stat card's expanded state. pageNum and lastPage
            // are stored with the data source so paging resumes consistently on return.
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

    // Loads the persons to choose from, registers the pick callback and opens the multi-contact
    // page; a changed pick replaces that filter and reloads from page 1.
    fun openPersonPicker(
        title: String,
        slot: String,
        currentList: List<PersonFilterRef>,
        loader: suspend () -> List<PersonFilterRef>,
        apply: (StockStatQueryParams, List<PersonFilterRef>) -> Unit,
    ) {
        coroutineScope.launch {
            Uni.showLoading()
            try {
                // The loader runs on the IO dispatcher. The loading dialog stays up until the
                // picker page is about to open.
                val list = withContext(Dispatchers.IO) { loader() }
                // Registering under the slot key replaces any listener still pending for the same
                // picker, so only the most recently opened picker of each kind is answered.
                // currentList is captured here, so the comparison below is made against the
                // selection at opening time.
                val eventName = callbackRecords.registerCallback(id, slot, slot) { value ->
                    val newList = value.toPersonFilterRefList()
                    // An unchanged selection skips both the edit and the bill reload.
                    if (newList != currentList) {
                        // apply writes the new list into the params held by the service. pageIndex
                        // goes back to 1 because the filtered result starts over.
                        editParams(bookStatParamsState) { apply(it, newList); it.pageIndex = 1 }
                        coroutineScope.launch {
                            // DIALOG mode waits for a load already running instead of dropping
                            // this reload, so a pick made during loading is not lost.
                            cashbookStatisticsStockPanelLoadFirstPage(smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, bookStatParamsState, statConditionsState, summaryDataState, billListState, lastPageState, LoadMode.DIALOG)
                        }
                    }
                }
                // The dialog is hidden before navigating so it does not stay over the picker page.
                Uni.hideLoading()
                updatedOnNavigate.value(
                    "pages/book/common/muti_contact/muti_contact",
                    mapOf(
                        "title" to title,
                        "itemList" to list.map { it.toMapValue() },
                        "curList" to currentList.map { it.toMapValue() },
                        "event" to eventName,
                        "callbackId" to eventName,
                        "bookId" to id,
                    )
                )
            } catch (e: Exception) {
                // A failing loader ends here: the dialog is hidden and the picker page does not
                // open, since the error is thrown before the listener is registered.
                Uni.hideLoading()
            }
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
            refreshing = isRefreshing,
            onRefresh = {
                coroutineScope.launch {
                    // refreshCashbookStockFirstPage receives isRefreshingState, which Refresher
                    // reads for its spinner.
                    refreshCashbookStockFirstPage(smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, bookStatParamsState, statConditionsState, summaryDataState, billListState, lastPageState)
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {

            // 列表内容区域：筛选面板与统计卡片在前，随账单一起滚动
            SmoothPagedList(
                smoothList,
                CashbookRequestSmoothPage(bookStatParamsState),
                Modifier.fillMaxSize(),
                listState,
                cappedFlingBehavior,
                onPageLoaded = CashbookSmoothPageLoaded(smoothList, billListState, pageNumState, lastPageState),
                headerContent = {
                    item(key = "filter", contentType = "statistics_stock_filter") {
                        // The in-use and the plain date callbacks call the same opener with
                        // identical arguments and differ only by START_DATE_FIELD or
                        // END_DATE_FIELD. isInuseDateType goes through resolvePickerDateType, so
                        // an unknown date type displays as DATE_TYPE_GET_CAR. The getcar picker
                        // passes a function reference, while the pay and payee pickers create a
                        // new loader object on each tap.
                        CashbookStatisticsStockFilterPanel(
                            view = initialParam,
                            isInuseDateType = bookStatParams.resolvePickerDateType() == DATE_TYPE_INUSE,
                            selectedList = selectedList,
                            onStartInuseDateChange = { cashbookStatisticsStockPanelOpenDatePickerBothByField(bookStatParamsState, stockDateTypeValueState, stockStartDateState, stockEndDateState, stockDateFieldState, showStockFilterDrawerState, START_DATE_FIELD) },
                            onEndInuseDateChange = { cashbookStatisticsStockPanelOpenDatePickerBothByField(bookStatParamsState, stockDateTypeValueState, stockStartDateState, stockEndDateState, stockDateFieldState, showStockFilterDrawerState, END_DATE_FIELD) },
                            onStartDateChange = { cashbookStatisticsStockPanelOpenDatePickerBothByField(bookStatParamsState, stockDateTypeValueState, stockStartDateState, stockEndDateState, stockDateFieldState, showStockFilterDrawerState, START_DATE_FIELD) },
                            onEndDateChange = { cashbookStatisticsStockPanelOpenDatePickerBothByField(bookStatParamsState, stockDateTypeValueState, stockStartDateState, stockEndDateState, stockDateFieldState, showStockFilterDrawerState, END_DATE_FIELD) },
                            onDateTypeClick = { CashbookStatisticsStockPanel_onDateTypeClick(coroutineScope, bookStatParamsState, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState) },
                            onFilterClick = { CashbookStatisticsStockPanel_onFilterClick(coroutineScope, id, bookStatParamsState, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState, callbackRecords, updatedOnNavigate) },
                            onSelectAllClick = { cashbookStatisticsStockPanelOnSelectAllClick(coroutineScope, bookStatParamsState, billListState, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, lastPageState) },
                            onStartPricePicker = { cashbookStatisticsStockPanelOpenPriceKeyboard(keyboardController, bookStatParamsState, coroutineScope, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState, true) },
                            onEndPricePicker = { cashbookStatisticsStockPanelOpenPriceKeyboard(keyboardController, bookStatParamsState, coroutineScope, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState, false) },
                            onGetcarPersonPick = { openPersonPicker("选择收车人", "getcar", bookStatParams.getcarPersons, ::loadStockCarPersons) { p, list -> p.getcarPersons = list } },
                            onPayPersonPick = { openPersonPicker("选择付款人", "pay", bookStatParams.payPersons, LoadStockPayPersons()::invoke) { p, list -> p.payPersons = list } },
                            onPayeePersonPick = { openPersonPicker("选择收款人", "payee", bookStatParams.payeePersons, LoadStockPayeePersons()::invoke) { p, list -> p.payeePersons = list } },
                            onClearSelectedClick = { cashbookStatisticsStockPanelOnClearSelectedClick(coroutineScope, bookStatParamsState, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState) },
                            onRemoveSelectedClick = { index -> cashbookStatisticsStockPanelOnRemoveSelectedClick(selectedList, coroutineScope, bookStatParamsState, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState, index) }
                        )
                    }
                    item(key = "stat", contentType = "statistics_stock_stat") {
                        // Labels and heights come from summaryData and pageLoading. The
                        // person-name resolvers read bookStatParamsState when they are called, so
                        // the names follow the current selection.
                        CashbookStatisticsStockStatCard(
                            summaryData = summaryData,
                            showMore = pageLoading,
                            payPersonsCount = bookStatParams.payPersons.size,
                            payeePersonsCount = bookStatParams.payeePersons.size,
                            allCostText = summaryData.allCostText(),
                            allCostValue = summaryData.allCostValue(),
                            allCostColor = amountColor,
                            noHecheCostText = summaryData.noHecheCostText(),
                            noHecheCostValue = summaryData.noHecheCostValue(),
                            perCostText = summaryData.perCostText(),
                            perCostValue = summaryData.perCostValue(),
                            leftHeight = summaryData.leftContentHeight(pageLoading),
                            rightHeight = summaryData.rightContentHeight(pageLoading),
                            rightNoDataText = bookStatParams.rightNoDataText(),
                            resolvePayPersonName = { stockPayAmountName(bookStatParamsState, it) },
                            resolvePayeePersonName = { stockPayeeAmountName(bookStatParamsState, it) },
                            onShowTip = ::fireStockShowTip,
                            onToggleShowMore = { toggleStockShowMore(pageLoadingState) }
                        )
                    }
                },
                footerContent = { stockPanelListFooter(120.dp, this) },
                emptyContent = { StockFallbackContent(isLoadingState, this) },
                itemContentType = ::stockBillContentType,
                itemContent = { _, item ->
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // The row and its toggle overlap in one Box. Tapping the row opens vehicle
                        // details with the latest onNavigate, and tapping the toggle goes to the
                        // bill selection handler.
                        CashbookStatisticsBillItem(item = item, status = "库存", memberRole = currentMemberRole, onTap = { openStatisticsVehicleDetails(item, updatedOnNavigate.value) })
                        CashbookStatisticsToggle(click = item.click, onTap = { cashbookStatisticsStockPanelOnBillSelectClick(coroutineScope, billListState, bookStatParamsState, summaryDataState, item) })
                    }
                }
            )
        }

        // Shown only when there is at least one bill and the list has scrolled past its first
        // item. Tapping it animates back to item 0, which is the filter header.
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
                        // Runs in the panel's scope because animateScrollToItem suspends and a
                        // click handler cannot.
                        coroutineScope.launch { listState.animateScrollToItem(0) }
                    },
                contentScale = ContentScale.Fit
            )
        }

        // 日期选择器
        if (showStockFilterDrawer) {
            // Years run from 1999 through next calendar year. onHide only closes the picker, while
            // onConfirm hands the result and the drawer state to the confirm handler.
            DatePickerBoth(
                dateTypeOptions = stockDateTypeOptions,
                dateTypeConfigList = stockDateTypeConfigList,
                dateType = stockDateTypeValueState.value,
                startYear = 1999,
                endYear = Calendar.getInstance().get(Calendar.YEAR)+1,
                initialStartDate = stockStartDateState.value,
                initialEndDate = stockEndDateState.value,
                initialActiveDateField = stockDateFieldState.intValue,
                onConfirm = { result -> cashbookStatisticsStockPanelOnDatePickerBothConfirm(coroutineScope, showStockFilterDrawerState, stockDateTypeValueState, bookStatParamsState, smoothList, isLoadingState, isLoadingMoreState, isRefreshingState, pageNumState, statConditionsState, summaryDataState, billListState, lastPageState, result) },
                onHide = { showStockFilterDrawer = false }
            )
        }
    }

}

/**
 * Copies the service's current params into the state, so the UI catches up with edits made
 * elsewhere, and returns them.
 */
internal fun syncParam(queryParamsState: MutableState<StockStatQueryParams>): StockStatQueryParams {
    queryParamsState.value = bookStatisticsStockService.getStockStatParams()
    return queryParamsState.value
}
internal fun editParams(
queryParamsState: MutableState<StockStatQueryParams>,
edit: (StockStatQueryParams) -> Unit
): StockStatQueryParams {
    // The service applies edit and returns the params it holds, and the state takes that value.
    // The service therefore stays the source of params and the state only mirrors it, and callers
    // read the return value when they need exactly the params just written.
    queryParamsState.value = bookStatisticsStockService.updateStockStatParams(edit)
    return queryParamsState.value
}
// Registers a one-shot event listener, replacing any earlier one stored under the same key.
private fun MutableMap<String, Pair<String, String>>.registerCallback(
statId: Long,
eventKey: String,
listItemId: String,
onEvent: (Any?) -> Unit
): String {
    // The earlier listener for this key is turned off first, so a result from an older picker page
    // for the same slot is ignored.
    this[eventKey]?.let { (oldEventId, oldListener) -> EventUtil.off(oldEventId, oldListener) }
    // The current time makes each registration a new event id, for example statistics_stock_pay_
    // followed by the milliseconds, so a page opened earlier cannot fire the new listener.
    val eventId = "statistics_stock_${listItemId}_${System.currentTimeMillis()}"
    // Declared before EventUtil.on so the handler can capture it. By the time the event fires it
    // holds the handle that on returned.
    var listener = ""
    listener = EventUtil.on(eventId) { payload ->
        onEvent(payload)
        // onEvent has already edited the service params, and the cache for statId now takes them.
        // A panel recreated for this book after returning therefore shows the new filter even if
        // the old panel was disposed in between.
        stockPanelStateCache[statId] = (stockPanelStateCache[statId] ?: StockPanelStateCache()).copy(param = bookStatisticsStockService.getStockStatParams())
        // The listener turns itself off after its first payload.
        EventUtil.off(eventId, listener)
        // The record is removed only if it still names this event, so a newer registration made
        // under the same key in the meantime stays in place.
        if (entries.firstOrNull { it.key == eventKey }?.value?.first == eventId) {
            remove(eventKey)
        }
    }
    this[eventKey] = eventId to listener
    return eventId
}
// With selectAll set, the ignore list holds the unselected bills; otherwise it holds the selected ones.
private fun applyBillSelectedState(
queryParamsState: MutableState<StockStatQueryParams>,
list: List<Bill>,
queryParams: StockStatQueryParams = queryParamsState.value
): List<Bill> {
    // A set makes each membership test constant time for a page of bills.
    val ignored = queryParams.ignore.toSet()
    return list.map { bill ->
        bill.click = queryParams.selectAll xor (bill.billId in ignored)
        bill
    }
}
internal suspend fun refreshSummaryOnly(summaryState: MutableState<StockComponentsStatStatisticsSummaryData>) {
    // Only the summary card changes; the list, page counter and loading flags are left alone.
    summaryState.value = withContext(Dispatchers.IO) { bookStatisticsStockService.getStockStatStatisticsData() }.toSummaryData()
}

/**
 * Loads page 1 with its summary and conditions. A filter change waits for a load already running;
 * otherwise that load wins, and a refresh that finds one still clears its spinner.
 */
internal suspend fun cashbookStatisticsStockPanelLoadFirstPage(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<StockStatQueryParams>,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    mode: LoadMode
) {
    if (mode == LoadMode.DIALOG) {
        // first suspends until both flags are false. The while checks again because another load
        // may start between that resume and the next line, and then this call waits again.
        while (loading.value || loadingMore.value) snapshotFlow { loading.value || loadingMore.value }.first { !it }
    }
    // In DIALOG mode the loop has already made this false, so only the other modes can return
    // here.
    if (loading.value || loadingMore.value) {
        if (mode == LoadMode.REFRESH) refreshing.value = false
        return
    }
    // Set before the first suspension, so a concurrent caller checking the flags sees this load.
    loading.value = true
    refreshing.value = mode == LoadMode.REFRESH
    if (mode == LoadMode.DIALOG) Uni.showLoading()
    try {
        smoothList.beginFirstPage()
        pageNum.intValue = 1
        // The returned params, not param.value, mark the selection, so the bills match the params
        // that went with this request.
        val requestParams = editParams(param) { it.pageIndex = 1 }
        // The query is not passed to the call, so pageIndex is written into the service before the
        // request.
        val data = withContext(Dispatchers.IO) { bookStatisticsStockService.getStockStatList(1, PAGE_SIZE) }
        condition.value = data.condition
        summaryData.value = data.data.toSummaryData()
        billList.value = applyBillSelectedState(param, data.list, requestParams)
        smoothList.initialize(data.toSmoothPage(1, billList.value))
        // Example: 12 bills arriving with lastPage false still count as the last page, since 12 <
        // 20.
        lastPage.value = data.lastPage || billList.value.size < PAGE_SIZE
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine still stops; the finally block runs
        // anyway.
        if (e is CancellationException) throw e
        // A failed load leaves an empty list and summary rather than the previous query's.
        billList.value = emptyList()
        smoothList.restoreCached(emptyList())
        summaryData.value = StockComponentsStatStatisticsSummaryData()
        lastPage.value = false
    } finally {
        // Runs on success, failure and cancellation alike, so the dialog is hidden and all three
        // flags end false, leaving nothing to block later loads.
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
    }
}

/**
 * Fetches one page on IO and marks its selection from param.value at that moment.
 */
internal suspend fun requestCashbookSmoothPage(param: MutableState<StockStatQueryParams>, page: Int): SmoothPagedListPage<Bill> {
    val data = withContext(Dispatchers.IO) { bookStatisticsStockService.getStockStatList(page, PAGE_SIZE) }
    // For example, page 3 with 5 bills and a reported total of 0 gives a total of 45 (two full
    // pages of 20 plus 5), and a pageSize of 0 falls back to 20.
    return data.toSmoothPage(page, applyBillSelectedState(param, data.list))
}

// A page shorter than PAGE_SIZE is the last; the total never drops below the rows shown through it.
private fun StockStatListResult.toSmoothPage(page: Int, bills: List<Bill>) = SmoothPagedListPage(
    items = bills,
    total = total.coerceAtLeast((page - 1) * PAGE_SIZE + bills.size),
    totalPage = totalPage,
    pageSize = if (pageSize > 0) pageSize else PAGE_SIZE,
    lastPage = lastPage || bills.size < PAGE_SIZE
)

internal fun onCashbookSmoothPageLoaded(
    smoothList: SmoothPagedListDataSource<Bill>,
    billList: MutableState<List<Bill>>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    loadedPageNum: Int,
    page: SmoothPagedListPage<Bill>
) {
    // The whole list of loaded items replaces billList, not just the new page, so billList keeps
    // matching the data source. lastPage follows the page just loaded.
    billList.value = smoothList.loadedItems()
    // The page counter only moves forward, so a late reload of an earlier page cannot roll it back.
    pageNum.intValue = maxOf(pageNum.intValue, loadedPageNum)
    lastPage.value = page.lastPage
}

// Opens the search filter page; the filters picked there come back through the registered callback.
internal fun CashbookStatisticsStockPanel_onFilterClick(
    scope: CoroutineScope,
    cacheBookId: Long,
    param: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>
) {
    // The soft keyboard is closed before the loading dialog and the navigation.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The two lookups run one after the other. A failure in either ends in the catch
            // without registering a listener or navigating.
            val source = withContext(Dispatchers.IO) { bookStatisticsStockService.getDelFilters() }
            val users = withContext(Dispatchers.IO) { bookStatisticsStockService.getStockStatHechePersons() }

            // Registered under "filter", so reopening the filter page drops the previous pending
            // listener.
            val eventId = callbackRecords.registerCallback(cacheBookId, "filter", "filter") { filterData ->
                val res = filterData.asMap() ?: emptyMap<String, Any?>()
                // The copy is taken before the edit, so the comparison still sees the old values
                // even if editParams changes the same object in place.
                val oldParams = param.value.copy()
                val changed = editParams(param) {
                    val rawSaleType = res["saletype"]
                    val saleType = rawSaleType.asString()
                    it.filters = res["filters"].asStringList()
                    it.getcarChannels = res["getcarChannels"].asStringList()
                    it.carLabels = res["carLabels"].asStringList()
                    it.carports = res["carports"].asStringList()
                    it.payAccounts = res["payAccounts"].asStringList()
                    it.saletype = saleType
                    // The loan list is kept only for the sale type that carries loans; choosing
                    // any other sale type clears it.
                    it.loan = if (saleType == "贷款") res["loan"].asStringList() else emptyList()
                    it.churus = res["churus"].asStringList()
                    it.reports = res["reports"].asStringList()
                    it.items = res["items"].asStringList()
                    it.links = res["links"].toLinkBookFilterRefList()
                    it.kaipiaos = res["kaipiaos"].asStringList()
                    it.hechePersons = res["hechePersons"].toPersonFilterRefList()
                    val brandRef = res["brand"].toBrandFilterInfo()
                    // A brand without a non-blank carBrandId is stored as an empty
                    // BrandFilterInfo, which buildSelectedList then leaves out.
                    it.brandInfo = if (brandRef != null && brandRef.carBrandId.isNotBlank()) brandRef else BrandFilterInfo()
                    it.pageIndex = 1
                }
                // An unchanged result returns early: the service already holds the written params,
                // but nothing reloads.
                if (changed == oldParams) return@registerCallback
                scope.launch {
                    cashbookStatisticsStockPanelLoadFirstPage(
                        smoothList,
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

            // Read after both lookups, so the filter page opens with the latest params and
            // conditions. carType is the car type that occurs most often among the bills loaded
            // now.
            val latestFilter = param.value
            val currCondition = condition.value
            Uni.hideLoading()
            (latestOnNavigate.value)(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to source["carport"].asStringList(),
                    "carLabelList2" to source["carLabel"].asStringList(),
                    "payAccountList2" to source["payAccounts"].asStringList(),
                    "getcarChannelList2" to source["getcarChannel"].asStringList(),
                    "carportList" to currCondition.carport,
                    "filterList" to currCondition.filter,
                    "getcarChannelList" to currCondition.getcarChannel,
                    "carLabelList" to currCondition.carLabel,
                    "loanList" to currCondition.loan,
                    "carports" to latestFilter.carports,
                    "filters" to latestFilter.filters,
                    "getcarChannels" to latestFilter.getcarChannels,
                    "customerSources" to emptyList<String>(),
                    "carLabels" to latestFilter.carLabels,
                    "links" to latestFilter.links.map { it.toMapValue() },
                    "kaipiaos" to latestFilter.kaipiaos,
                    "hechePersons" to latestFilter.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to users.map { mapOf("name" to (it.name), "userId" to (it.userId), "portrait" to "") },
                    "payAccounts" to latestFilter.payAccounts,
                    "saletype" to latestFilter.saletype,
                    "churus" to latestFilter.churus,
                    "reports" to latestFilter.reports,
                    "loan" to latestFilter.loan,
                    "brand" to latestFilter.brandInfo.toMapValue(),
                    "items" to latestFilter.items,
                    "showItems" to "stock",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to false,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "event" to eventId,
                    "callbackId" to eventId,
                    "carType" to billList.value.resolveCarType(),
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            Uni.hideLoading()
        }
    }
}

// Lets the user pick which date the stock statistics are based on and reloads when it changes.
internal fun CashbookStatisticsStockPanel_onDateTypeClick(
    scope: CoroutineScope,
    param: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    Uni.showActionSheet(stockDateTypeOptions, "取消", "选择日期类型") { result ->
        val target = stockDateTypeOptions.getOrNull(result.tapIndex) ?: return@showActionSheet
        // Picking the current type does nothing, so there is no reload.
        if (target == param.value.dateType) return@showActionSheet
        editParams(param) { params -> cashbookStatisticsStockPanelApplyDateType(target, params) }
        scope.launch {
            cashbookStatisticsStockPanelLoadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
        }
    }
}

// Clears every selected filter, resets to the first page and reloads the list.
private fun cashbookStatisticsStockPanelOnClearSelectedClick(scope: CoroutineScope, param: MutableState<StockStatQueryParams>, smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, loadingRefresh: MutableState<Boolean>, pageNum: MutableIntState, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, lastPage: MutableState<Boolean>) {
    // Resets every selection that buildSelectedList shows, plus pageIndex. The date type, date
    // range, prices and selectAll keep their values.
    editParams(param, edit = {
        it.getcarPersons = emptyList()
        it.payPersons = emptyList()
        it.payeePersons = emptyList()
        it.filters = emptyList()
        it.getcarChannels = emptyList()
        it.carLabels = emptyList()
        it.carports = emptyList()
        it.payAccounts = emptyList()
        it.churus = emptyList()
        it.reports = emptyList()
        it.items = emptyList()
        it.links = emptyList()
        it.kaipiaos = emptyList()
        it.hechePersons = emptyList()
        it.saletype = ""
        it.loan = emptyList()
        it.brandInfo = BrandFilterInfo()
        it.pageIndex = 1
    })
    scope.launch {
        // DIALOG mode waits for a load in progress, so the cleared filters are always fetched.
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loading, loadingMore, loadingRefresh, pageNum, param, condition, summaryData, billList, lastPage, mode = LoadMode.DIALOG)
    }
}

private fun openStockStartDatePicker(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 0)

private fun openStockEndDatePicker(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 1)

private fun openStockStartDatePickerAlt(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 0)

private fun openStockEndDatePickerAlt(
    params: MutableState<StockStatQueryParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    dateLabel: MutableState<String>,
    pickedField: MutableIntState,
    openDatePicker: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenDatePickerBothByField(params, startDate, endDate, dateLabel, pickedField, openDatePicker, 1)

/**
 * Resolves a pay amount row's display name against the selected pay persons, read from the state
 * when it is called.
 */
private fun stockPayAmountName(params: MutableState<StockStatQueryParams>, it: StatisticsAmountItem): String = it.resolvePersonAmountName(params.value.payPersons)

/**
 * The same as the pay version, but matched against the selected payee persons.
 */
private fun stockPayeeAmountName(params: MutableState<StockStatQueryParams>, it: StatisticsAmountItem): String = it.resolvePersonAmountName(params.value.payeePersons)

private fun fireStockShowTip() {
    // Fires the show-tip event with an empty payload.
    EventUtil.fire("statistics-showTip", emptyMap<String, Any>())
}

private fun toggleStockShowMore(showMore: MutableState<Boolean>) {
    // Flips the stat card between its collapsed and expanded heights.
    showMore.value = !showMore.value
}

/**
 * Adds one unkeyed item of the given height after the bills; the panel passes 120 dp of empty
 * space below the last bill.
 */
private fun stockPanelListFooter(height: Dp, listScope: LazyListScope) {
    listScope.item {
        Spacer(Modifier.height(height))
    }
}

@Composable
private fun StockFallbackContent(enablePull: MutableState<Boolean>, itemScope: LazyItemScope) {
    // The panel passes isLoadingState here, so an empty list shows the loading GIF while a
    // first-page load runs and the empty-state image otherwise.
    if (enablePull.value) {
        StockLoadingState()
    } else {
        StockEmptyState()
    }
}

// Every bill row shares one content type.
private fun stockBillContentType(item: Bill): Any = "statistics_stock_bill"

@Composable

private fun scrollListToTop(
    scope: CoroutineScope,

    listState: LazyListState
) {
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

private fun clearStockPanelFlag(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * 库存统计入口：以默认参数展示 [CashbookStatisticsStockPanel]。
 */
@Composable
fun Stock(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsStockPanel(
        modifier = modifier, onNavigate = onNavigate
    )
}


/**
 * 库存列表加载中占位。
 */
@Composable
private fun StockLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier
                .padding(top = 75.dp, bottom = 60.dp)
                .size(width = 90.dp, height = 60.dp),
            contentScale = ContentScale.FillBounds
        )
    }
}

/**
 * 库存列表空态占位。
 */
@Composable
private fun StockEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 55.dp, bottom = 60.dp)
                .size(width = 150.dp, height = 75.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * 构建筛选面板展示数据，日期字段转换为占位文案。
 */
private fun StockStatQueryParams.toFilterPanelParamView(): StockFilterPanelParamView {
    // Dates become slash text or placeholders. For example, "2023-05" shows as "2023/05", and a
    // blank in-use date shows "----/--".
    return StockFilterPanelParamView(
        dateType = dateType,
        startInuseDate = startInuseDate.toYearMonthPlaceholder(),
        endInuseDate = endInuseDate.toYearMonthPlaceholder(),
        startDate = startDate.toDatePlaceholder(),
        endDate = endDate.toDatePlaceholder(),
        selectAll = selectAll,
        startPrice = startPrice,
        endPrice = endPrice
    )
}

/**
 * 日期类型不在可选项中时回退为收车日期。
 */
internal fun StockStatQueryParams.resolvePickerDateType(): String {
    return if (dateType in stockDateTypeOptions) dateType else "收车日期"
}

/**
 * 按固定顺序构造已选标签。
 */
private fun buildSelectedList(param: StockStatQueryParams): List<StockSelectedTagItem> {
    // Entries with empty values are left out, so the index passed by onRemoveSelectedClick refers
    // to a position in this filtered list, and positions shift as filters are cleared.
    return buildList {
        if (param.getcarPersons.isNotEmpty()) {
            add(
                StockSelectedTagItem(type = "收车人", texts = param.getcarPersons.map { it.name }
                )
            )
        }
        if (param.payPersons.isNotEmpty()) {
            add(
                StockSelectedTagItem(type = "付款人", texts = param.payPersons.map { it.name }
                )
            )
        }
        if (param.payeePersons.isNotEmpty()) {
            add(
                StockSelectedTagItem(type = "收款人", texts = param.payeePersons.map { it.name }
                )
            )
        }
        if (param.filters.isNotEmpty()) {
            add(StockSelectedTagItem(type = "筛选", texts = param.filters))
        }
        if (param.getcarChannels.isNotEmpty()) {
            add(StockSelectedTagItem(type = "收车渠道", texts = param.getcarChannels))
        }
        if (param.carLabels.isNotEmpty()) {
            add(StockSelectedTagItem(type = "车辆标签", texts = param.carLabels))
        }
        if (param.carports.isNotEmpty()) {
            add(StockSelectedTagItem(type = "车库位置", texts = param.carports))
        }
        if (param.payAccounts.isNotEmpty()) {
            add(StockSelectedTagItem(type = "收支账户", texts = param.payAccounts))
        }
        if (param.churus.isNotEmpty()) {
            add(StockSelectedTagItem(type = "出入库申请", texts = param.churus))
        }
        if (param.reports.isNotEmpty()) {
            add(StockSelectedTagItem(type = "检测报告", texts = param.reports))
        }
        if (param.items.isNotEmpty()) {
            // Each item text loses a one-character prefix and its dash, for example "A-rent"
            // becomes "rent".
            add(StockSelectedTagItem(type = "收支项目", texts = param.items.map { it.dropItemPrefix() }))
        }
        if (param.links.isNotEmpty()) {
            add(StockSelectedTagItem(type = "总览关联账本", texts = param.links.map { it.name }))
        }
        if (param.kaipiaos.isNotEmpty()) {
            add(StockSelectedTagItem(type = "开票过户", texts = param.kaipiaos))
        }
        if (param.hechePersons.isNotEmpty()) {
            add(StockSelectedTagItem(type = "合车人", texts = param.hechePersons.map { it.name }))
        }
        // The sale type that carries loans lists its loan choices after it; any other sale type
        // shows alone.
        if (param.saletype.isNotBlank()) {
            add(
                StockSelectedTagItem(type = "销售方式", texts = if (param.saletype == "贷款") listOf(param.saletype) + param.loan else listOf(param.saletype)
                )
            )
        }
        // Brand and series are joined by a space and trimmed, so a blank series shows only the
        // brand.
        if (param.brandInfo.carBrandId.isNotBlank()) {
            add(
                StockSelectedTagItem(type = "车辆品牌", texts = listOf("${param.brandInfo.brand} ${param.brandInfo.series}".trim())
                )
            )
        }
    }
}

/**
 * 成本含负号时显示总结余，否则显示总成本。
 */
private fun StockComponentsStatStatisticsSummaryData.allCostText(): String {
    // A minus sign anywhere makes this a balance. For example, "-1200元" shows the balance label
    // with the value "1200元".
    return if (allCost.contains("-")) "总结余" else "总成本"
}

/**
 * 去掉负号后的总成本数值。
 */
private fun StockComponentsStatStatisticsSummaryData.allCostValue(): String {
    return allCost.removeMinusPrefix()
}

/**
 * 是否显示为总结余。
 */
private fun StockComponentsStatStatisticsSummaryData.isAllCostBalance(): Boolean {
    // True exactly when allCostText chose the balance label; the panel uses it to pick
    // amountColor.
    return allCostText() != "总成本"
}

/**
 * 不含合车人成本含负号时显示结余文案，否则显示总成本文案。
 */
private fun StockComponentsStatStatisticsSummaryData.noHecheCostText(): String {
    return if (allCostHeche.contains("-")) "不含合车人结余" else "不含临时合车人总成本"
}

/**
 * 去掉负号后的不含合车人成本数值。
 */
private fun StockComponentsStatStatisticsSummaryData.noHecheCostValue(): String {
    return allCostHeche.removeMinusPrefix()
}

private fun StockComponentsStatStatisticsSummaryData.perCostText(): String {
    return if (stockPerPrice.contains("-")) "平均结余" else "平均成本"
}

private fun StockComponentsStatStatisticsSummaryData.perCostValue(): String {
    return stockPerPrice.removeMinusPrefix()
}

/**
 * Heights in dp: 520 when the card is expanded, 165 with no heches, and 240 otherwise.
 */
private fun StockComponentsStatStatisticsSummaryData.leftContentHeight(showMore: Boolean): Dp {
    return when {
        showMore -> Dp(520f)
        heches.isEmpty() -> Dp(165f)
        else -> Dp(240f)
    }
}

private fun StockComponentsStatStatisticsSummaryData.rightContentHeight(showMore: Boolean): Dp {
    return when {
        showMore -> Dp(520f)
        heches.isEmpty() -> Dp(165f)
        // The right column also drops to 165 when both line lists are empty, even if heches exist.
        list.isEmpty() && list2.isEmpty() -> Dp(165f)
        else -> Dp(240f)
    }
}

private fun StockStatQueryParams.rightNoDataText(): String {
    return when {
        // Pay persons take precedence: with both pay and payee persons selected, the pay text
        // shows.
        payPersons.isNotEmpty() -> "暂无付款项目"
        payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun StatisticsAmountItem.resolvePersonAmountName(selectedList: List<PersonFilterRef>): String {
    // Rows with userId 0 keep their own name. Otherwise the matching selected person's name is
    // used, and an id with no match falls back to the row's name.
    if (userId == 0L) {
        return name
    }
    return selectedList.firstOrNull { it.userId == userId }?.name ?: name
}

// Picks the car type that occurs most often among the bills; any other type counts as a private car.
private fun List<Bill>.resolveCarType(): String {
    var privateCount = 0
    var trunkCount = 0
    var motoCount = 0
    forEach { bill ->
        when (bill.carType) {
            "卡车货车" -> trunkCount += 1
            "摩托车" -> motoCount += 1
            else -> privateCount += 1
        }
    }
    // Example: 3 bills of trunkCount's type, 3 of motoCount's and 1 other give trunkCount's type,
    // because a moto–trunk tie goes to trunk. Any tie with privateCount, such as 2 and 2, keeps
    // "私家车".
    return when {
        trunkCount > privateCount && trunkCount >= motoCount -> "卡车货车"
        motoCount > privateCount && motoCount > trunkCount -> "摩托车"
        else -> "私家车"
    }
}

internal fun resolveDateTextForPicker(
    sourceDateText: String,
    isEndDate: Boolean,
    fallbackDateText: String,
): String {
    // The fallback is used when the text cannot be normalized, such as a blank or a placeholder.
    return normalizeDateTextForPicker(sourceDateText, isEndDate).ifBlank { fallbackDateText }
}

private fun normalizeDateTextForPicker(
    sourceDateText: String,
    isEndDate: Boolean,
): String {
    val normalized = sourceDateText.trim()
    // The placeholders from toDatePlaceholder contain "----", so a displayed placeholder
    // normalizes to "" rather than to a date.
    if (normalized.isBlank() || normalized.contains("----")) {
        return ""
    }
    // Slashes and dashes both split, so "2023/2" gives ["2023", "2"]; text with fewer than two
    // parts is rejected.
    val parts = normalized.replace("/", "-").split("-")
    if (parts.size < 2) {
        return ""
    }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    // Out-of-range months are clamped, for example 13 becomes 12 and 0 becomes 1.
    val month = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 12) ?: return ""
    val maxDay = YearMonth.of(year, month).lengthOfMonth()
    // A missing day becomes the month's last day for an end date and 1 for a start date: "2023-2"
    // gives "2023-02-28" as an end and "2023-02-01" as a start. "2024-02-31" clamps to the 29th.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, maxDay)
        ?: if (isEndDate) maxDay else 1
    // Zero-padded output, for example year 2023, month 5 and day 7 give "2023-05-07".
    return String.format("%04d-%02d-%02d", year, month, day)
}

private fun String.toDatePlaceholder(): String {
    val value = trim()
    // Displayed dates use slashes. Blank text, or text that is already a placeholder, shows
    // "----/--/--".
    return if (value.isBlank() || value.contains("----")) "----/--/--" else value.replace("-", "/")
}

private fun String.toYearMonthPlaceholder(): String {
    val value = trim()
    return if (value.isBlank() || value.contains("----")) "----/--" else value.replace("-", "/")
}

internal fun String.toYearMonthText(): String {
    val normalized = normalizeDateTextForPicker(this, false)
    // Keeps year and month, for example "2023-05-17" gives "2023-05". Text that cannot be parsed
    // stays "".
    return normalized.takeIf { it.length >= 7 }?.substring(0, 7) ?: normalized
}

// Removes every minus sign, not only a leading one.
private fun String.removeMinusPrefix(): String = replace("-", "")

private fun String.dropItemPrefix(): String {
    val normalized = trim()
    // "A-rent" gives "rent", while "AB-x" is unchanged because its second character is not a dash.
    return if (normalized.length > 2 && normalized[1] == '-') normalized.substring(2) else normalized
}

internal fun normalizePriceInput(value: String): String {
    // For example, " 1,200元" gives "1200"; only a trailing 元 is removed.
    return value.trim().replace(",", "").removeSuffix("元")
}

internal fun isValidPriceInput(value: String): Boolean {
    if (value.isBlank()) {
        return true
    }
    // Accepts an optional minus, digits and up to two decimals: "12", "12." and "-3.25" pass,
    // while ".5" and "1.234" fail. A blank value counts as valid, so a cleared field is accepted.
    return Regex("-?\\d+(\\.\\d{0,2})?").matches(value)
}

/**
 * Plain maps like this one are handed to the picker pages through the navigation params.
 */
private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
    )
}

private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name,
    )
}

private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId,
    )
}

/**
 * Missing or blank text fields default to "0辆", "0元" or "0天", while the four sale fields get
 * asString's own default. The nested lists accept either a List or a JSONArray.
 */
private fun Map<String, *>.toSummaryData(): StockComponentsStatStatisticsSummaryData {
    return StockComponentsStatStatisticsSummaryData(
        stockCars = this["stockCars"].asString("0辆").ifBlank { "0辆" },
        allCost = this["allCost"].asString("0元").ifBlank { "0元" },
        allCostHeche = this["allCostHeche"].asString("0元").ifBlank { "0元" },
        payPersonCost = this["payPersonCost"].asString("0元").ifBlank { "0元" },
        payPersonCosts = this["payPersonCosts"].toStatisticsAmountItems(),
        payeePersonSale = this["payeePersonSale"].asString("0元").ifBlank { "0元" },
        payeePersonSales = this["payeePersonSales"].toStatisticsAmountItems(),
        paidCost = this["paidCost"].asString("0元").ifBlank { "0元" },
        surplusCost = this["surplusCost"].asString("0元").ifBlank { "0元" },
        allSale = this["allSale"].asString(),
        paidSale = this["paidSale"].asString(),
        paidServiceCharge = this["paidServiceCharge"].asString(),
        surplusSale = this["surplusSale"].asString(),
        stockPerPrice = this["stockPerPrice"].asString("0元").ifBlank { "0元" },
        stockPerDay = this["stockPerDay"].asString("0天").ifBlank { "0天" },
        stockShortestDay = this["stockShortestDay"].asString("0天").ifBlank { "0天" },
        stockLongestDay = this["stockLongestDay"].asString("0天").ifBlank { "0天" },
        list = this["list"].toStatisticsLineItems(),
        list2 = this["list2"].toStatisticsLineItems(),
        heches = this["heches"].toStatisticsHecheItems(),
    )
}

private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
    // Entries that are neither a StatisticsAmountItem nor readable by asMap are dropped instead of
    // failing the whole list.
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsAmountItemOrNull() }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
    // Items that are already typed pass through unchanged.
    if (this is StatisticsAmountItem) {
        return this
    }
    val map = asMap() ?: return null
    return StatisticsAmountItem(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        value = map["value"].asString(),
    )
}

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
    // Same handling as the amount items: a List or JSONArray is accepted, unreadable entries are
    // dropped, and anything else gives an empty list.
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsLineItemOrNull() }
        else -> emptyList()
    }
}

private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
    if (this is StatisticsLineItem) {
        return this
    }
    val map = asMap() ?: return null
    return StatisticsLineItem(
        name = map["name"].asString(),
        value = map["value"].asString(),
        paid = map["paid"].asString(),
        refund = map["refund"].asString(),
        unpaid = map["unpaid"].asString(),
        serviceCharge = map["serviceCharge"].asString(),
    )
}

private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> {
    // Heche entries use the same List or JSONArray handling. An empty result makes both card
    // columns use the 165 dp height when the card is collapsed.
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsHecheItemOrNull() }
        else -> emptyList()
    }
}
