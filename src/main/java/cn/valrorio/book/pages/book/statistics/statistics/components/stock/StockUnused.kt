/*
 * Builds the stock statistics panel: it loads paged stock bills and a summary from the statistics
 * service, flags the bills that match the current filter selection, and shows them in a smooth
 * paged list whose first item holds the filter panel and summary card. Filter changes are written
 * into a copied StockStatQueryParams with pageIndex set back to 1. The person pickers register a
 * callback and then navigate to a picker page. Mutable Compose states and a
 * SmoothPagedListDataSource are shared by the callers and helpers. In that source, the first page
 * goes through beginFirstPage and initialize, and later pages are fetched by requestSmoothPage and
 * merged through onSmoothPageLoaded.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
 * The two date-type labels offered by the stock filter; a query's dateType holds one of these
 * strings.
 */
private val stockDateTypeOptions = listOf("收车日期", "上牌日期")

/**
 * These top-level maps are keyed by a Long (a book id is the likely key), so their entries outlive
 * any single composition and stay until the process ends or something removes them.
 */
private val stockListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()
/**
 * Per-key panel state held at file level, so it survives the panel leaving and re-entering
 * composition.
 */
private val stockPanelStateCache = mutableMapOf<Long, StockPanelStateCache>()
/**
 * Callback records keyed by String, each holding a pair of strings, kept at file level so they
 * outlive the screen that registered them.
 */
private val stockCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Holds the panel's list, summary, filter condition, paging flags and query params in remembered
 * state, and defines the local load helpers that update them.
 */
@Composable
fun CashbookStatisticsStockPanel(
    onLayerClick: () -> Unit,
) {
    // The bills currently shown, with their selected flag already applied; it is replaced as a
    // whole on each load, never edited in place.
    var displayDetailList by remember {
        mutableStateOf<List<Bill>>(emptyList())
    }
    var displaySummary by remember {
        mutableStateOf(StockComponentsStatStatisticsSummaryData())
    }
    // Stays null until the first successful load supplies the server's condition.
    var displayCondition by remember {
        mutableStateOf<StockStatCondition?>(null)
    }
    // Remembered once, so the same data source and its loaded pages persist across recompositions
    // of this panel.
    val stockStatListDataSource = remember {
        SmoothPagedListDataSource<Bill>(pageSize = 50, maxBatchSize = 50)
    }
    // Because this sits inside remember, bookId is read from stockStatisticsBookId only at first
    // composition; a later change of that value does not reach these params.
    val queryParams = remember {
        mutableStateOf(
            StockStatQueryParams(
                queryDim = "2",
                global = false,
                styleType = 21,
                mainCurrency = "CNY",
                otherCurrency = "CNY",
                isFilterHidden = false,
                bookId = stockStatisticsBookId.value,
                start = 0,
                limit = 20,
                orderProp = "ctime",
                orderDir = 1,
                pageIndex = 1,
            )
        )
    }
    // isLoading and isLoadingMore act as a mutual guard: a first-page load is refused while either
    // is set, so two loads never overlap through this path.
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var isLastPage by remember { mutableStateOf(false) }
    // Highest page number known to be loaded; onSmoothPageLoaded only ever raises it.
    var pageNum by remember { mutableIntStateOf(1) }

    // Returns a fresh copy of the current params, so a caller can change the copy without touching
    // the state object.
    fun syncParam(): StockStatQueryParams = run {
        queryParams.value.copy()
    }

    // The transform mutates a copy, never queryParams itself; the caller must write the result
    // back for the change to take effect.
    fun editParams(
        transform: (StockStatQueryParams) -> Unit,
    ): StockStatQueryParams = run {
        queryParams.value.copy().also(transform)
    }

    // Returns copies of the bills with selected set when the bill's id for the active dimension
    // appears in the matching id list of the current params; example: queryDim "2" with assetIds
    // holding a match for bill.assetId gives selected = true, while any other dimension value
    // gives false for every bill.
    fun applyBillSelectedState(
        source: List<Bill>,
        query: StockStatQueryParams? = null,
    ): MutableList<Bill> {
        // The dimension comes from the passed query when one is given, but the id lists below are
        // always read from queryParams.value.
        val selectedClassify = query?.queryDim ?: queryParams.value.queryDim
        return source.map { item ->
            item.copy(selected = (selectedClassify == "1" && queryParams.value.ssids.any {
                it?.egt("${item.ssid}")
                    ?: false
            }) || (selectedClassify == "2" && queryParams.value.assetIds.any {
                it?.egt("${item.assetId}")
                    ?: false
            }) || (selectedClassify == "3" && queryParams.value.classifyIds.any {
                it?.egt("${item.classifyId}")
                    ?: false
            }) || (selectedClassify == "4" && queryParams.value.ownerIds.any {
                it?.egt("${item.ownerId}")
                    ?: false
            }) || (selectedClassify == "5" && queryParams.value.projectIds.any {
                it?.egt("${item.projectId}")
                    ?: false
            }) || (selectedClassify == "7" && queryParams.value.tagIds.any {
                it?.egt("${item.tagId}")
                    ?: false
            }))
        }.toMutableList()
    }

    // Reloads from page 1, resets the data source and replaces list, summary and condition; mode
    // decides whether a refresh indicator or a blocking loading dialog is shown.
    suspend fun loadFirstPage(mode: LoadMode) {
        // Returns early while another load runs; for REFRESH it still clears isRefreshing so a
        // pull-to-refresh spinner does not stay on.
        if (isLoading || isLoadingMore) {
            if (mode == LoadMode.REFRESH) isRefreshing = false
            return
        }
        isLoading = true
        isRefreshing = mode == LoadMode.REFRESH
        // Only DIALOG mode shows the blocking loader, and both the success and failure branches
        // hide it again.
        if (mode == LoadMode.DIALOG) Uni.showLoading()
        try {
            // Marks the data source as starting over before the request, so pages cached from an
            // earlier query are not mixed with the new ones.
            stockStatListDataSource.beginFirstPage()
            pageNum = 1
            // pageIndex is reset to 1 on a copy, and that copy supplies the dimension used when
            // flagging selected bills below.
            val pageParams = editParams { it.pageIndex = 1 }
            // The network call runs on the IO dispatcher; the state writes after it run back on
            // the calling context.
            val pageData = withContext(Dispatchers.IO) {
                bookStatisticsStockService.getStockStatList(pageNum, 20)
            }
            displayCondition = pageData.condition
            displaySummary = pageData.data.toSummaryData()
            displayDetailList = applyBillSelectedState(pageData.list, pageParams)
            // Hands the first page to the data source together with paging metadata, so later
            // pages continue from it.
            stockStatListDataSource.initialize(
                SmoothPagedListPage(
                    items = displayDetailList,
                    total = pageData.total.coerceAtLeast(displayDetailList.size),
                    totalPage = pageData.totalPage,
                    pageSize = pageData.pageSize.takeIf { it > 0 } ?: 20,
                    // A page shorter than the request size means nothing more to load
                    lastPage = pageData.lastPage || displayDetailList.size < 20,
                )
            )
            // The same rule as the lastPage passed to the data source: a server flag or fewer than
            // 20 rows ends paging; example: 13 rows gives true, exactly 20 rows with the flag
            // false gives false.
            isLastPage = pageData.lastPage || displayDetailList.size < 20
            syncParam()
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
        } catch (e: Exception) {
            displayDetailList = emptyList()
            stockStatListDataSource.restoreCached(emptyList())
            displaySummary = StockComponentsStatStatisticsSummaryData()
            isLastPage = false
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
        } finally {
            isLoading = false
            isRefreshing = false
            isLoadingMore = false
        }
    }

    // Fetches one later page of 20 rows and flags the selected bills using the current params'
    // dimension.
    suspend fun requestSmoothPage(targetPage: Int): SmoothPagedListPage<Bill> {
        val pageData = withContext(Dispatchers.IO) {
            bookStatisticsStockService.getStockStatList(targetPage, 20)
        }
        val mappedBills = applyBillSelectedState(pageData.list)
        // total is raised to at least the rows known so far; example: targetPage 3 with 7 rows
        // gives (3 - 1) * 20 + 7 = 47 even if the server reports less, and those 7 rows also mark
        // the last page.
        return SmoothPagedListPage(
            items = mappedBills,
            total = pageData.total.coerceAtLeast((targetPage - 1) * 20 + mappedBills.size),
            totalPage = pageData.totalPage,
            pageSize = pageData.pageSize.takeIf { it > 0 } ?: 20,
            lastPage = pageData.lastPage || mappedBills.size < 20,
        )
    }

    // Called after the data source merges a page: it mirrors the merged items into
    // displayDetailList and updates the paging flags.
    fun onSmoothPageLoaded(targetPage: Int, page: SmoothPagedListPage<Bill>) {
        displayDetailList = stockStatListDataSource.loadedItems()
        // max keeps pageNum from going back when pages finish out of order; example: pageNum 4 and
        // targetPage 3 keep 4.
        pageNum = max(pageNum, targetPage)
        isLastPage = page.lastPage
    }

}

/**
 * Turns the raw summary map into display strings; missing keys go through Uni.isEmpty and numToStr
 * before use.
 */
private fun Map<String, Any?>.toSummaryData(): StockComponentsStatStatisticsSummaryData =
    StockComponentsStatStatisticsSummaryData(
        totalCount = (Uni.isEmpty(this["totalProfitBillCount"]).numToStr().toBigDecimal() +
            Uni.isEmpty(this["totalLossBillCount"]).numToStr().toBigDecimal()).toPlainString(),
        incomeTotal = Uni.isEmpty(this["totalValue"]).numToStr(),
        incomeCount = Uni.isEmpty(this["totalProfitBillCount"]).numToStr(),
        loseTotal = Uni.isEmpty(this["totalProfit"]).numToStr(),
        loseCount = Uni.isEmpty(this["totalLossBillCount"]).numToStr(),
    )

/**
 * Variant of the panel that opens person pickers by navigating to another page and reloading bills
 * once a pick changes the filter.
 */
@Composable
fun CashbookStatisticsStockPanel(
    bookId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    callbackRecords: Map<String, Pair<String, String>>,
) {
    // Keeps the newest onNavigate for coroutines that were launched before a recomposition passed
    // in a new lambda.
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    val scope = rememberCoroutineScope()

    // The book id is captured at first composition and used for every callback and navigation,
    // even if the bookId argument changes later.
    val cacheBookId = remember { bookId }

    // Loads the person list, registers a pick callback and opens the multi-contact picker page.
    fun openPersonPicker(
        title: String,
        slot: String,
        currentList: List<PersonFilterRef>,
        loader: suspend () -> List<PersonFilterRef>,
        onPicked: (List<PersonFilterRef>) -> Unit,
    ) {
        // Shows a loader, fetches the person list on IO, registers a result callback and
        // navigates; any exception only hides the loader, so no page opens.
        scope.launch {
            Uni.showLoading()
            try {
                val list = withContext(Dispatchers.IO) { loader() }
                // The slot string is passed twice, and the returned event name is later sent both
                // as event and as callbackId, so the picker page reports back under that name.
                val eventName = registerCallback(
                    callbackRecords,
                    cacheBookId,
                    slot,
                    slot
                ) { value ->
                    val newList = value.toPersonFilterRefList()
                    // Compares against the list captured when the picker was opened; an unchanged
                    // pick neither updates the filter nor reloads.
                    if (newList != currentList) {
                        onPicked(newList)
                        scope.launch { reloadCallbackBills() }
                    }
                }
                // The loader is hidden before navigating, so it does not stay over the picker
                // page.
                Uni.hideLoading()
                latestOnNavigate(
                    "pages/book/common/muti_contact/muti_contact",
                    mapOf(
                        "title" to title,
                        "itemList" to list.map { it.toMapValue() },
                        "curList" to currentList.map { it.toMapValue() },
                        "event" to eventName,
                        "callbackId" to eventName,
                        "bookId" to cacheBookId,
                    )
                )
            } catch (e: Exception) {
                Uni.hideLoading()
            }
        }
    }

}


// Content of the refresher: the paged bill list with the filter panel as its leading item.
@Composable
fun BoxScope.cashbookStatisticsStockPanelLambda162Lambda156(smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, listState: LazyListState, flingBehavior: FlingBehavior, billList: MutableState<List<Bill>>, pageNum: MutableIntState, param: MutableState<StockStatQueryParams>, view: StockFilterPanelParamView, items: List<*>, scope: CoroutineScope, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, controller: KeyboardCustomController, extras: Map<String, Any?>, refreshKey: Long, flag: State<Boolean>, lastPage: MutableState<Boolean>, extraKey: Long, spacing: Float, showDialog: MutableState<Boolean>, showSheet: MutableState<Boolean>, showFilter: MutableState<Boolean>, showDate: MutableState<Boolean>, showBrand: MutableState<Boolean>, showTag: MutableState<Boolean>, selectedIndex: MutableIntState, editMode: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    // The list background depends on the bill list: white while it is empty, otherwise the grey
    // list color.
    SmoothPagedList(source = smoothList, onRefresh = remember(loading) {
        cashbookStatisticsStockPanel4Action1(loading)
    }, modifier = Modifier
        .fillMaxSize()
        .background(
            colorResource(if (cashbookStatisticsStockPanelLambda19(billList = billList).isEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0)
        ),
        state = listState,
        flingBehavior = flingBehavior,
        paddingTop = 300.dp,
        itemHeight = 107.dp,
        itemHeaderVisible = true,
        onLoadMore = remember(billList, smoothList, pageNum, param) {
            // Load-more handler tied to the bill list, data source, page counter and params;
            // remember gives it a new identity only when one of those state objects changes.
            cashbookStatisticsStockPanel4Action2(smoothList, billList, pageNum, param)
        },
        beforeContent = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda142Lambda141(view, items, loading, scope, smoothList, pageNum, condition, summaryData, billList, param, controller, extras, refreshKey, flag, extraKey, lastPage, showDialog, showSheet, showFilter, showDate, showBrand, showTag, selectedIndex, editMode)
        },
        itemSpacing = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda145Lambda144(spacing, this)
        },
        header = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda146(showDialog, this)
        },
        listKey = {
            cashbookStatisticsStockPanelLambda162Lambda156Lambda148Lambda147(it)
        }, itemContent = { index, item ->
            cashbookStatisticsStockPanelLambda162Lambda156Lambda155(flag, billList, loading, scope, summaryData, confirmDelete, this, index, item)
        })
}

// List header item of the stock statistics panel: the filter panel followed by the summary card.
@Composable
fun LazyItemScope.StockStatisticsPanel(
    filterPanelParamView: StockFilterPanelParamView,
    configList: List<String>,
    filterState: MutableState<*>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<*>,
    pageIndexState: MutableIntState,
    stockListState: MutableState<*>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    stockTrendState: MutableState<*>,
    stockRankState: MutableState<*>,
    keyboardController: KeyboardCustomController,
    timeRangeParams: Map<String, Any?>,
    timestamp: Long,
    timeRangeState: State<*>,
    allCostValueColor: Color,
    statExpandedState: MutableState<Boolean>,
    loadingState: MutableState<*>,
    refreshingState: MutableState<*>,
    errorState: MutableState<*>,
    popupVisibleState: MutableState<*>,
    popupTypeState: MutableState<*>,
    popupItemsState: MutableState<*>,
    popupIndexState: MutableIntState,
    popupAnchorState: MutableState<*>
) {
    // A white column with bottom padding that stacks the filter panel over the statistics card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // True only when the filter's dateType equals that escaped label constant; it is passed to
        // the filter panel as its date-mode flag.
        val isOnBoardDate = stockFilterParams(
            filterState
        ).dateType == "\u4e0a\u724c\u65e5\u671f"
        // Each handler below is remembered with its own keys, so the filter panel gets the same
        // lambda instances across recompositions until a key changes; the loading, refreshing and
        // error states are captured but are not among the keys.
        StockStatisticsFilterPanel(
            filterPanelParamView,
            isOnBoardDate,
            configList,
            remember(
                filterState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // Switching the stock type passes the shared paging and result states, since
                    // it can replace the list, summary, trend and rank data.
                    switchStockType(
                        scope,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    // The four filter-click handlers share one set of popup states (visibility,
                    // type, items, index, anchor), so only one filter popup is described at a
                    // time.
                    onNumFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    onPayPersonFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    onPayeePersonFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState
            ) {
                {
                    onAccountFilterClick(
                        filterState,
                        popupVisibleState,
                        popupTypeState,
                        popupItemsState,
                        popupIndexState,
                        popupAnchorState
                    )
                }
            },
            remember(
                filterState,
                stockTrendState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockRankState
            ) {
                {
                    // Toggles the real-consume-cost filter, which receives the same list and
                    // result states as the handlers that reload data.
                    toggleRealConsumeCostFilter(
                        scope,
                        filterState,
                        stockTrendState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockRankState
                    )
                }
            },
            remember(
                filterState,
                keyboardController,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // Aggregation confirm gets the keyboard controller in addition to the reload
                    // states.
                    confirmAggregation(
                        keyboardController,
                        filterState,
                        scope,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            },
            remember(
                filterState,
                keyboardController,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // The report menu gets the same inputs as aggregation confirm, including the
                    // keyboard controller.
                    openReportMenu(
                        keyboardController,
                        filterState,
                        scope,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                dataSource,
                pageIndexState,
                filterState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    // The four time-range handlers share timeRangeParams, the timestamp and
                    // timeRangeState in addition to the reload states, and are rebuilt when any of
                    // them changes.
                    selectTimeRangePopupListType(
                        filterState,
                        scope,
                        timestamp,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                dataSource,
                pageIndexState,
                filterState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    toggleTimeRangeViewPopup(
                        filterState,
                        scope,
                        timestamp,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                dataSource,
                pageIndexState,
                filterState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    selectTimeRangeViewPopupListType(
                        filterState,
                        scope,
                        timestamp,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                scope,
                timeRangeParams,
                timestamp,
                filterState,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState,
                timeRangeState
            ) {
                {
                    applyTimeRange(
                        scope,
                        timestamp,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        timeRangeParams,
                        timeRangeState
                    )
                }
            },
            remember(
                configList,
                filterState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // it is the value the filter panel reports for the picked config, passed on
                    // together with configList.
                    selectConfig(
                        configList,
                        scope,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState,
                        it
                    )
                }
            },
            remember(
                filterState,
                scope,
                dataSource,
                pageIndexState,
                stockListState,
                summaryDataState,
                stockTrendState,
                stockRankState
            ) {
                {
                    // Reset receives the same states as the other reload handlers so it can clear
                    // filters and results together.
                    resetFilter(
                        scope,
                        filterState,
                        dataSource,
                        loadingState,
                        refreshingState,
                        errorState,
                        pageIndexState,
                        stockListState,
                        summaryDataState,
                        stockTrendState,
                        stockRankState
                    )
                }
            }
        )
        // The card reads its values from the summary and filter states during composition, so a
        // change in either recomposes it.
        val stockStatSummaryData = stockSummaryData(
            summaryDataState
        )
        val isStatExpanded = isStatExpanded(
            statExpandedState
        )
        // The payer and payee counts come from the filter params; the pickers below clear one list
        // when the other is set.
        val payPersonCount = stockFilterParams(filterState).payPersons.size
        val payeePersonCount = stockFilterParams(filterState).payeePersons.size
        val allCostTitle = allCostText(stockSummaryData(summaryDataState))
        val allCostValue = allCostValue(stockSummaryData(summaryDataState))
        val noHecheCostTitle = noHecheCostText(stockSummaryData(summaryDataState))
        val noHecheCostValue = noHecheCostValue(stockSummaryData(summaryDataState))
        val perCostTitle = perCostText(stockSummaryData(summaryDataState))
        val perCostValue = perCostValue(stockSummaryData(summaryDataState))
        // Both column heights depend on the summary and on whether the card is expanded.
        val leftContentHeight = leftContentHeight(
            stockSummaryData(summaryDataState),
            isStatExpanded(statExpandedState)
        )
        val rightContentHeight = rightContentHeight(
            stockSummaryData(summaryDataState),
            isStatExpanded(statExpandedState)
        )
        // The right column's empty-data text is derived from the filter params.
        val rightNoDataText = rightNoDataText(stockFilterParams(filterState))
        // Item texts are produced through remembered lambdas keyed on the filter state, so they
        // follow the current filter.
        StockStatisticsStatCard(
            stockStatSummaryData,
            isStatExpanded,
            payPersonCount,
            payeePersonCount,
            allCostTitle,
            allCostValue,
            allCostValueColor,
            noHecheCostTitle,
            noHecheCostValue,
            perCostTitle,
            perCostValue,
            leftContentHeight,
            rightContentHeight,
            rightNoDataText,
            remember(
                filterState
            ) { item: StatisticsAmountItem ->
                leftItemText(
                    filterState,
                    item
                )
            },
            remember(
                filterState
            ) { item: StatisticsAmountItem ->
                rightItemText(
                    filterState,
                    item
                )
            },
            remember {
                ::onStatDetailClick
            },
            remember(
                statExpandedState
            ) {
                {
                    // The expand toggle only flips statExpandedState, and the heights above follow
                    // it on the next composition.
                    toggleStatExpanded(
                        statExpandedState
                    )
                }
            }
        )
    }
}

/**
 * Opens the shared price keyboard; it differs from openStockExpectKeyboard only in the trailing
 * true argument.
 */
private fun openStockPriceKeyboard(
    keyboardController: KeyboardCustomController,
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    datasource: SmoothPagedListDataSource<Bill>,
    expectPrice: MutableState<String>,
    expectPriceValue: MutableState<String>,
    expectPriceLabel: MutableState<String>,
    pickedPriceField: MutableIntState,
    isEditPrice: MutableState<Boolean>,
    priceKeyboardState: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    autoReLoad: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenPriceKeyboard(keyboardController, params, mainScope, datasource, expectPrice, expectPriceValue, expectPriceLabel, pickedPriceField, isEditPrice, priceKeyboardState, hasError, autoReLoad, true)

/**
 * Opens the shared person picker for the getcar slot with the current getcarPersons as the
 * preselection; the result is written back through cashbookStatisticsStockPanelEditParams.
 */
private fun openStockGetcarPersonPicker(
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    ownerId: Long,
    datasource: SmoothPagedListDataSource<Bill>,
    getcarName: MutableState<String>,
    getcarPersonName: MutableState<String>,
    getcarPersonLabel: MutableState<String>,
    pickedGetcarField: MutableIntState,
    showPersonNamePopup: MutableState<Boolean>,
    key: MutableState<String>,
    loading: MutableState<Boolean>,
    listHeight: MutableState<Int>,
    map: Map<String, String>,
    scrollState: State<Int>,
) = cashbookStatisticsStockPanelOpenPersonPicker(mainScope, ownerId, datasource, getcarName, getcarPersonName, getcarPersonLabel, pickedGetcarField, params, showPersonNamePopup, key, loading, listHeight, map, scrollState, "选择收车人", "getcar", params.value.getcarPersons, stockPanelGetcarFilter()) { result ->
    cashbookStatisticsStockPanelEditParams(params) {
        // Replacing the people list invalidates the loaded pages, so the page index goes back to 1
        // as well.
        it.getcarPersons = result
        it.pageIndex = 1
    }
}

/**
 * Payer picker: the same flow as the getcar picker, but saving the result also clears the payee
 * list.
 */
private fun openStockPayPersonPicker(
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    ownerId: Long,
    datasource: SmoothPagedListDataSource<Bill>,
    payName: MutableState<String>,
    payPersonName: MutableState<String>,
    payPersonLabel: MutableState<String>,
    pickedPayField: MutableIntState,
    showPersonNamePopup: MutableState<Boolean>,
    key: MutableState<String>,
    loading: MutableState<Boolean>,
    listHeight: MutableState<Int>,
    map: Map<String, String>,
    scrollState: State<Int>,
) = cashbookStatisticsStockPanelOpenPersonPicker(mainScope, ownerId, datasource, payName, payPersonName, payPersonLabel, pickedPayField, params, showPersonNamePopup, key, loading, listHeight, map, scrollState, "选择付款人", "pay", params.value.payPersons, stockPanelPayFilter()) { result ->
    cashbookStatisticsStockPanelEditParams(params) {
        // The picked list replaces the previous one as a whole; an empty pick clears the payer
        // filter.
        it.payPersons = result
        // Payer and payee filters exclude each other.
        it.payeePersons = emptyList()
        it.pageIndex = 1
    }
}

/**
 * Payee picker, the mirror of the payer picker: saving payees clears the payer list.
 */
private fun openStockPayeePersonPicker(
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    ownerId: Long,
    datasource: SmoothPagedListDataSource<Bill>,
    payeeName: MutableState<String>,
    payeePersonName: MutableState<String>,
    payeePersonLabel: MutableState<String>,
    pickedReceiverField: MutableIntState,
    showPersonNamePopup: MutableState<Boolean>,
    key: MutableState<String>,
    loading: MutableState<Boolean>,
    listHeight: MutableState<Int>,
    map: Map<String, String>,
    scrollState: State<Int>,
) = cashbookStatisticsStockPanelOpenPersonPicker(mainScope, ownerId, datasource, payeeName, payeePersonName, payeePersonLabel, pickedReceiverField, params, showPersonNamePopup, key, loading, listHeight, map, scrollState, "选择收款人", "payee", params.value.payeePersons, stockPanelPayeeFilter()) { result ->
    cashbookStatisticsStockPanelEditParams(params) {
        it.payeePersons = result
        // Payer and payee filters exclude each other.
        it.payPersons = emptyList()
        // Resets paging so the next load starts at the first page under the new filter.
        it.pageIndex = 1
    }
}

/**
 * One bill row: the bill item with a selection toggle overlaid in its top-right corner, followed
 * by a thin divider.
 */
@Composable
private fun LazyItemScope.billListItem(
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    selectedState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
    scope: CoroutineScope,
    toggledState: MutableState<Boolean>,
    stockLabelState: MutableState<String>,
    index: Int,
    bill: Bill,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // TopEnd alignment puts the toggle over the item's top-right corner instead of beside it.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopEnd
        ) {
            // 使用 CashbookStatisticsBillItem 展示库存账单，右上角叠加选择开关
            CashbookStatisticsBillItem(
                bill,
                "库存",
                stockPanelLabel(stockLabelState),
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(bill, navigateState) {
                    { openStatisticsVehicleDetails(bill, stockPanelCallback(navigateState)) }
                }
            )
            // The toggle's checked look comes from bill.click, and its handler receives the bill
            // along with the selection, expansion and toggle states.
            CashbookStatisticsToggle(
                selected = bill.click,
                onClick = remember(selectedState, expandedState, scope, toggledState, bill) {
                    { onBillSelectClick(scope, selectedState, expandedState, toggledState, bill) }
                }
            )
        }
        // A half-dp divider separates rows, because the list's item spacing is set elsewhere.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}


/**
 * Opens the shared keyboard with false as the trailing argument, unlike openStockPriceKeyboard,
 * which passes true.
 */
private fun openStockExpectKeyboard(
    keyboardController: KeyboardCustomController,
    params: MutableState<StockStatQueryParams>,
    mainScope: CoroutineScope,
    datasource: SmoothPagedListDataSource<Bill>,
    expectPrice: MutableState<String>,
    expectPriceValue: MutableState<String>,
    expectPriceLabel: MutableState<String>,
    pickedExpectField: MutableIntState,
    isEditExpect: MutableState<Boolean>,
    expectKeyboardState: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    autoReLoad: MutableState<Boolean>,
) = cashbookStatisticsStockPanelOpenPriceKeyboard(keyboardController, params, mainScope, datasource, expectPrice, expectPriceValue, expectPriceLabel, pickedExpectField, isEditExpect, expectKeyboardState, hasError, autoReLoad, false)


// Subscribes to the stock page "show" event while the panel is in composition.
private fun DisposableEffectScope.cashbookStatisticsStockPanelLambda97Lambda96(scope: CoroutineScope, flag: State<Boolean>, param: MutableState<StockStatQueryParams>, smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, loadingRefresh: MutableState<Boolean>, pageNum: MutableIntState, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, lastPage: MutableState<Boolean>, refreshKey: Long, lazyListState: LazyListState, hasMore: MutableState<Boolean>, fullReady: MutableState<Boolean>, paginationReady: MutableState<Boolean>): DisposableEffectResult {
    // EventUtil.on returns a subscription id, and that id is needed to remove this exact handler
    // later.
    val id = EventUtil.on("statistics-stock-show") {
        // Events are ignored while the flag state reads false, so no reload starts for a hidden
        // panel.
        if (!cashbookStatisticsStockPanelLambda17(flag)) return@on
        scope.launch {
            // The reload runs in the composition scope, so it is cancelled with the panel.
            cashbookStatisticsStockPanel3ShowEventSubscriptionId(param, smoothList, loading, loadingMore, loadingRefresh, pageNum, condition, summaryData, billList, lastPage)
        }
    }
    // Removing the handler on dispose stops stacked subscriptions, which would cause duplicate
    // reloads when the panel re-enters composition.
    return onDispose {
        EventUtil.off("statistics-stock-show", id)
    }
}

/**
 * Pull-to-refresh action: starts a first-page load in REFRESH mode, which is refused while another
 * load is running.
 */
private fun cashbookStatisticsStockPanelLambda162Lambda99Lambda98(scope: CoroutineScope, smoothList: SmoothPagedListDataSource<Bill>, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, loadingRefresh: MutableState<Boolean>, pageNum: MutableIntState, param: MutableState<StockStatQueryParams>, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, lastPage: MutableState<Boolean>) {
    scope.launch {
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loading, loadingMore, loadingRefresh, pageNum, param, condition, summaryData, billList, lastPage, mode = LoadMode.REFRESH)
    }
}
/**
 * Adds the filter panel and summary as one leading list item, so they scroll together with the
 * bills.
 */
private fun LazyListScope.cashbookStatisticsStockPanelLambda162Lambda156Lambda142Lambda141(view: StockFilterPanelParamView, items: List<*>, loading: MutableState<Boolean>, scope: CoroutineScope, smoothList: SmoothPagedListDataSource<Bill>, pageNum: MutableIntState, condition: MutableState<StockStatCondition>, summaryData: MutableState<StockComponentsStatStatisticsSummaryData>, billList: MutableState<List<Bill>>, param: MutableState<StockStatQueryParams>, controller: KeyboardCustomController, extras: Map<String, Any?>, refreshKey: Long, flag: State<Boolean>, extraKey: Long, lastPage: MutableState<Boolean>, showDialog: MutableState<Boolean>, showSheet: MutableState<Boolean>, showFilter: MutableState<Boolean>, showDate: MutableState<Boolean>, showBrand: MutableState<Boolean>, showTag: MutableState<Boolean>, selectedIndex: MutableIntState, editMode: MutableState<Boolean>) {
    item {
        cashbookStatisticsStockPanelLambda162Lambda156Lambda142Lambda141Lambda140(view, items, loading, scope, smoothList, pageNum, condition, summaryData, billList, param, controller, extras, refreshKey, flag, extraKey, lastPage, showDialog, showSheet, showFilter, showDate, showBrand, showTag, selectedIndex, editMode, this)
    }
}
