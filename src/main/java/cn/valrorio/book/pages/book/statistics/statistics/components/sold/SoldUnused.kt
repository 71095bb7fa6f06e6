package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryView
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService
import java.util.Calendar
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.common.models.BrandFilterInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair
import `j$`.time.LocalDate
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldSelectedTagItem
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldStatisticsStatCard
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import java.time.YearMonth
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsLineItem
import org.json.JSONArray
import org.json.JSONObject

private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

// Scroll position of the sold list per book, restored when the panel is shown again
private val soldListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

// Panel state per book, restored when the panel is shown again
private val soldPanelStateCache = mutableMapOf<Long, SoldPanelStateCache>()

/**
 * Shared by every panel and every book, since it lives at file level and is not keyed by book id.
 */
private val soldCallbackRecords = mutableMapOf<String, Pair<String, String>>()
@Composable
fun CashbookStatisticsSoldPanel(
    visiblePanels: List<FilterTypes>,
    showExternalAdd: Boolean,
    onSettingClick: () -> Unit,
    onStatPageClick: () -> Unit,
    saleName: String?,
    authCode: String?,
    payeeName: String?,
    express: Boolean,
) {
    val scope = rememberCoroutineScope()
    // Remembered without keys, so express and payeeName are read only on first composition; later
    // changes to them do not rebuild the query.
    val paramProvider = remember { provideInitSoldQueryParam(express, payeeName) }
    val params = remember { mutableStateOf(paramProvider.provide()) }
    val pageNum = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val lastPage = remember { mutableStateOf(false) }
    // Starts from the provider's no-stat condition rather than from the current params.
    val statCond = remember { mutableStateOf(paramProvider.noStat()) }
    val summaryData = remember { mutableStateOf(SoldComponentsStatStatisticsSummaryData()) }
    // A show event triggers a reload only while neither a load nor a pull-to-refresh is running,
    // so repeated show events cannot start overlapping first-page loads.
    val canReloadOnShow = remember { derivedStateOf { !loading.value && !refreshing.value } }
    val billList = remember { mutableStateOf<List<Bill>>(emptyList()) }
    val dataSource = remember { SmoothPagedListDataSource<Bill>() }
    val listState = rememberLazyListState()

    // Subscribes once when the panel enters composition and unsubscribes on dispose, so the show
    // handler never outlives this panel.
    DisposableEffect(Unit) {
        val showEventSubscriptionId = EventUtil.on("statistics-sold-show") {
            if (canReloadOnShow.value) {
                scope.launch {
                    loadFirstPage(LoadMode.DIALOG)
                }
            }
        }

        onDispose {
            EventUtil.off(showEventSubscriptionId)
        }
    }

    // The item is the displayed chip label; it must match one of these strings exactly, and any
    // other label only resets pageIndex.
    fun onRemoveSelectedClick(item: String) {
        editParams {
            when (item) {
                "出入库申请" -> it.churus = emptyList()
                "总览关联账本" -> it.links = emptyList()
                "筛选" -> it.filters = emptyList()
                "付款人" -> it.payPersons = emptyList()
                "合车人" -> it.hechePersons = emptyList()
                "收款人" -> it.payeePersons = emptyList()
                "收车人" -> it.getcarPersons = emptyList()
                "销售人" -> it.salePersons = emptyList()
                "利润分配" -> it.profits = emptyList()
                "客户来源" -> it.customerSources = emptyList()
                "开票过户" -> it.kaipiaos = emptyList()
                "收支账户" -> it.payAccounts = emptyList()
                "收支项目" -> it.items = emptyList()
                "收车渠道" -> it.getcarChannels = emptyList()
                "检测报告" -> it.reports = emptyList()
                "车库位置" -> it.carports = emptyList()
                "车辆品牌" -> it.brandInfo = BrandFilterInfo()
                "车辆标签" -> it.carLabels = emptyList()
                "销售方式" -> {
                    // The sale-type chip covers two fields, so both the sale type and its loan
                    // choices are cleared together.
                    it.saletype = ""
                    it.loan = emptyList()
                }

                else -> {}
            }
            // Paging restarts at 1 so the changed filters are not applied to a later page.
            it.pageIndex = 1
        }

        scope.launch {
            loadFirstPage(LoadMode.DIALOG)
        }
    }

    // Clears every filter that a single chip can remove and resets paging, then reloads from the
    // first page.
    fun onClearSelectedClick() {
        editParams {
            it.getcarPersons = emptyList()
            it.salePersons = emptyList()
            it.payPersons = emptyList()
            it.payeePersons = emptyList()
            it.filters = emptyList()
            it.getcarChannels = emptyList()
            it.carLabels = emptyList()
            it.carports = emptyList()
            it.payAccounts = emptyList()
            it.customerSources = emptyList()
            it.churus = emptyList()
            it.reports = emptyList()
            it.profits = emptyList()
            it.items = emptyList()
            it.links = emptyList()
            it.kaipiaos = emptyList()
            it.hechePersons = emptyList()
            it.saletype = ""
            it.loan = emptyList()
            it.brandInfo = BrandFilterInfo()
            it.pageIndex = 1
        }

        // The reload uses the dialog mode, the same one used when the panel is shown again.
        scope.launch {
            loadFirstPage(LoadMode.DIALOG)
        }
    }

    CommonPageContainer(
        title = R.string.cashbook_statistics_sold_title,
        showExternalAdd = showExternalAdd,
        onSettingClick = onSettingClick,
        onStatPageClick = onStatPageClick,
    ) {
        Refresher(
            refreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    // Pull-to-refresh uses its own mode, so its progress is shown by the refresher
                    // rather than a dialog.
                    loadFirstPage(LoadMode.REFRESH)
                }
            },
        ) {
            SmoothPagedList(
                dataSource,
                ::loadPage,
                Modifier
                    .fillMaxSize()
                    // white while the list is empty, grey behind the bill rows otherwise
                    .background(
                        colorResource(
                            if (billList.value.isEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0
                        )
                    ),
                listState,
                cappedFlingBehavior,
                preloadDistance = 300.dp,
                itemHeight = 107.dp,
                enableLoadMore = true,
                onPageLoaded = ::onPageLoaded,
                header = {
                    item {
                        SoldStatQuickFiltersBar(
                            params = params,
                            visiblePanels = visiblePanels,
                            onRemoveSelectedClick = ::onRemoveSelectedClick,
                            onClearSelectedClick = ::onClearSelectedClick,
                        )
                    }
                },
                footer = {
                    item {
                        // Adds space below the last bill so the bottom padding area does not cover
                        // it.
                        Spacer(Modifier.height(bottomPadding))
                    }
                },
                emptyContent = {
                    SoldEmptyView(loading = loading.value)
                },
                key = { it.id },
            ) { index, bill ->
                SoldBillItem(
                    index = index,
                    bill = bill,
                    params = params,
                    scope = scope,
                )
            }
        }
    }
}

/**
 * Labels are shown in this order, and the chosen label string itself, not its index, is stored as
 * dateType and compared against it.
 */


private fun CashbookStatisticsSoldPanel_onRemoveSelectedClick(
    selectedTags: List<SoldSelectedTagItem>,
    scope: CoroutineScope,
    queryParams: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    index: Int
) {
    // An out-of-range index or a tag with no type leaves the params untouched and skips the
    // reload.
    val selected = selectedTags.getOrNull(index) ?: return
    val removeType = selected.type ?: return
    CashbookStatisticsSoldPanel_editParams(queryParams) {
        // An unrecognised type matches no branch. The params are still re-assigned through
        // editParams and the list is reloaded.
        when (removeType) {
            "category" -> {
                // Both the single-id fields and the list fields are cleared, so neither form of
                // the filter survives.
                it.billCategoryId = null
                it.billCategoryName = ""
                it.billCategoryIdList = emptyList()
                it.billCategoryNameList = emptyList()
            }
            "book" -> {
                it.bookId = null
                it.bookName = ""
            }
            "member" -> {
                it.memberId = null
                it.memberName = ""
            }
            "account" -> {
                it.accountKindId = null
                it.accountKindName = ""
                it.accountKindIdList = emptyList()
                it.accountKindNameList = emptyList()
            }
            "tag" -> {
                it.billTagId = null
                it.billTagIdList = emptyList()
                it.billTagNameList = emptyList()
            }
        }
    }
    scope.launch {
        CashbookStatisticsSoldPanel_loadFirstPage(
            smoothList,
            loading, loadingMore, refreshing,
            pageNum,
            queryParams,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * Shows the sold-statistics filter panel above the summary card, in one white column with 10dp
 * bottom padding. It is an extension on LazyItemScope, so it is meant to be one item of a lazy
 * list. Every panel event goes to a top-level handler that receives the shared state holders, and
 * those handlers do the writing.
 */
@Composable
fun LazyItemScope.SoldPanelItem(
    view: SoldFilterPanelParamView,
    items: List<StatisticsFilterPanelItemData>,
    filterPanelTextColor: Color,
    filterPanelTextWeight: FontWeight,
    filterData: MutableState<SoldFilterData>,
    scope: CoroutineScope,
    dataSource: SmoothPagedListDataSource,
    currentPageIndex: MutableIntState,
    isDataLoading: MutableState<Boolean>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    sold: MutableState<List<SlippingRankingData>>,
    pageCountData: MutableState<Int>,
    sortedByTextMap: Map<Int, String>,
    themeColor: Color,
    selectedPriceTypeIndex: MutableState<Int>,
    appDataManager: State<AppDataManager>,
    keyboardController: KeyboardCustomController,
    isExpanded: MutableState<Boolean>,
    isRefreshData: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    hasMoreData: MutableState<Boolean>,
    showDateFilterOrePriceRangeRankBottomSheetDialog: MutableState<Boolean>,
    selectedFilterTag: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    selectedDateTypeIndex: MutableIntState,
    selectDate: MutableState<SoldFilterSelectDateType>,
    currentManagerRole: MutableState<String>,
)
{
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = colorResource(R.color.color_FFFFFF)
            ).padding(
                bottom = 10.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This is an exact string match. Any other dateType, including an empty string, gives
        // false.
        val isShangci = (filterData.value.dateType == "上牌日期")
        // The label depends on both the filter value and the selected price-type index. Both are
        // read here, so a change to either recomposes this item.
        val priceText = currentPriceTypeText(filterData.value, selectedPriceTypeIndex.value)
        val panelTextColor = filterPanelTextColor
        // priceType values 0, 1 and 2 hide the tax item. Only 3 and above show it.
        val showTaxItem = filterData.value.priceType > 2

        // remember compares its keys with equals. The keys here are the state holders themselves,
        // so writing a new value into filterData or sold does not rebuild the lambda. Only passing
        // a different holder instance does. isRefreshData, isLoadingMore and hasMoreData are
        // captured but are not keys.
        val onRefreshClick = remember(
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                refreshSoldData(
                    scope = scope,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        // This is keyed on filterData alone. The other captured holders stay the ones from the
        // composition in which this filterData instance first arrived.
        val onDateFilterClick = remember(filterData) {
            {
                openSoldDateFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        val onPriceFilterClick = remember(filterData) {
            {
                openSoldPriceFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        val onPersonFilterClick = remember(filterData) {
            {
                openSoldPersonFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        val onTypeFilterClick = remember(filterData) {
            {
                openSoldTypeFilter(
                    filterData = filterData,
                    showDateFilterOrePriceRangeRankBottomSheetDialog = showDateFilterOrePriceRangeRankBottomSheetDialog,
                    selectedFilterTag = selectedFilterTag,
                    showDatePicker = showDatePicker,
                    selectedDateTypeIndex = selectedDateTypeIndex,
                    selectDate = selectDate
                )
            }
        }

        // Unlike onRefreshClick, this passes sold before dataSource. That order changes nothing,
        // because every argument is named.
        val onLoadPageData = remember(
            filterData,
            sold,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            pageCountData
        ) {
            {
                loadSoldPage(
                    scope = scope,
                    filterData = filterData,
                    sold = sold,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    pageCountData = pageCountData
                )
            }
        }

        // sortedByTextMap is a key and is compared with equals. A new map with the same entries
        // counts as unchanged and keeps the old lambda. A map with different contents rebuilds it.
        val onPriceTypeChanged = remember(
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                updateSoldPrice(
                    themeColor = themeColor,
                    scope = scope,
                    filterData = filterData,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    appDataManager = appDataManager
                )
            }
        }

        // Submit and close both receive the paging and data holders, not just the keyboard
        // controller. Closing the keyboard can therefore affect the list data, just as submitting
        // can.
        val onKeyboardSubmit = remember(
            filterData,
            keyboardController,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                submitSoldKeyboard(
                    keyboardController = keyboardController,
                    filterData = filterData,
                    scope = scope,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        val onKeyboardClose = remember(
            filterData,
            keyboardController,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                closeSoldKeyboard(
                    keyboardController = keyboardController,
                    filterData = filterData,
                    scope = scope,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        // The panel's onFilterResetAll slot is wired to clearSoldSearch. Keep this pairing in mind
        // when tracing which action a button triggers.
        val onFilterResetAll = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                clearSoldSearch(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        // The panel's onFilterClearAll slot is wired to confirmSoldSearch, not to a clearing
        // handler.
        val onFilterClearAll = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                confirmSoldSearch(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        // The panel's onFilterResetDefault slot is wired to resetSoldFilter. It gets the same full
        // set of holders as the other reset and confirm handlers, including theme colour,
        // price-type index and appDataManager.
        val onFilterResetDefault = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                resetSoldFilter(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        val onFilterExport = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            dataSource,
            currentPageIndex,
            filterData,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                exportSoldReport(
                    filterData = filterData,
                    scope = scope,
                    themeColor = themeColor,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        val onRankingSelected = remember(
            scope,
            sortedByTextMap,
            themeColor,
            selectedPriceTypeIndex,
            filterData,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData,
            appDataManager
        ) {
            {
                selectSoldCategory(
                    scope = scope,
                    themeColor = themeColor,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    sortedByTextMap = sortedByTextMap,
                    selectedPriceTypeIndex = selectedPriceTypeIndex,
                    appDataManager = appDataManager
                )
            }
        }

        // This is the only handler that takes an argument: the tapped panel entry. items is a key,
        // so passing a new list that is not equal to the old one rebuilds the lambda.
        val onFilterItemSelected = remember(
            items,
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            { itemType: StatisticsFilterPanelItemData ->
                selectSoldItem(
                    items = items,
                    scope = scope,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData,
                    itemType = itemType
                )
            }
        }

        val onFilterParamViewClear = remember(
            filterData,
            scope,
            dataSource,
            currentPageIndex,
            isDataLoading,
            summaryData,
            sold,
            pageCountData
        ) {
            {
                clearSoldFilter(
                    scope = scope,
                    filterData = filterData,
                    dataSource = dataSource,
                    isRefreshData = isRefreshData,
                    isLoadingMore = isLoadingMore,
                    hasMoreData = hasMoreData,
                    currentPageIndex = currentPageIndex,
                    isDataLoading = isDataLoading,
                    summaryData = summaryData,
                    sold = sold,
                    pageCountData = pageCountData
                )
            }
        }

        // The panel is emitted before the card. With Arrangement.Top, that places it first in the
        // column.
        SoldStatisticsFilterPanel(
            view = view,
            isShangci = isShangci,
            items = items,
            priceText = priceText,
            panelTextColor = panelTextColor,
            panelTextWeight = filterPanelTextWeight,
            showTaxItem = showTaxItem,
            onRefreshClick = onRefreshClick,
            onDateFilterClick = onDateFilterClick,
            onPriceFilterClick = onPriceFilterClick,
            onPersonFilterClick = onPersonFilterClick,
            onTypeFilterClick = onTypeFilterClick,
            onLoadPageData = onLoadPageData,
            onPriceTypeChanged = onPriceTypeChanged,
            onKeyboardSubmit = onKeyboardSubmit,
            onKeyboardClose = onKeyboardClose,
            onFilterResetAll = onFilterResetAll,
            onFilterClearAll = onFilterClearAll,
            onFilterResetDefault = onFilterResetDefault,
            onFilterExport = onFilterExport,
            onRankingSelected = onRankingSelected,
            onFilterItemSelected = onFilterItemSelected,
            onFilterParamViewClear = onFilterParamViewClear
        )

        // These values are read once per composition and passed down as plain values. Reading
        // .value here is what makes this item recompose when the summary or the expanded flag
        // changes.
        val data = summaryData.value
        val expanded = isExpanded.value
        // Hidden for administrators (管理员) and partners (合伙人)
        val showPriceColumn = currentManagerRole.value != "管理员" && currentManagerRole.value != "合伙人"
        // These are list sizes of the selected payer and payee persons. An empty selection gives
        // 0.
        val soldCount = filterData.value.payPersons.size
        val tradeCount = filterData.value.payeePersons.size
        // The heights are recomputed on every recomposition from the current summary and expanded
        // state. They are not remembered, so they always match the data shown.
        val leftContentHeightDp = leftContentHeight(summaryData.value, isExpanded.value)
        val rightContentHeightDp = rightContentHeight(summaryData.value, isExpanded.value)
        // The right-hand empty text is derived from the filter, not the summary. It can change
        // even when the summary does not.
        val noTradeText = rightNoDataText(filterData.value)
        // The lambda receives the filterData holder rather than its value. It therefore stays the
        // same object when the filter value changes, and is rebuilt only if a different holder is
        // passed.
        val formatAmountItem: (StatisticsAmountItem) -> String = remember(filterData) {
            { item -> formatSoldAmount(filterData, item) }
        }
        val formatCountItem: (StatisticsAmountItem) -> String = remember(filterData) {
            { item -> formatSoldCount(filterData, item) }
        }
        val onDetailClick: () -> Unit = remember { {} }
        // Keyed on the isExpanded holder. The card gets a stable callback, and toggling writes
        // through the same holder that expanded was read from above.
        val onToggleExpanded: () -> Unit = remember(isExpanded) {
            { toggleSoldExpanded(isExpanded) }
        }

        // The card receives values already read from state, plus callbacks. It does not get the
        // mutable holders directly, apart from what the format and toggle lambdas capture.
        SoldStatisticsStatCard(
            data = data,
            expanded = expanded,
            showPriceColumn = showPriceColumn,
            soldCount = soldCount,
            tradeCount = tradeCount,
            leftContentHeightDp = leftContentHeightDp,
            rightContentHeightDp = rightContentHeightDp,
            noTradeText = noTradeText,
            formatAmountItem = formatAmountItem,
            formatCountItem = formatCountItem,
            onDetailClick = onDetailClick,
            onToggleExpanded = onToggleExpanded
        )
    }
}

@Composable
internal fun LazyItemScope.soldItemContent(
    bill: Bill,
    navControllerState: State<(String, Map<String, Any>) -> Unit>,
    moneyVisibleState: MutableState<Boolean>,
    bulkMoneyVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    selectionState: MutableState<Boolean>,
    dateRange: MutableState<String>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopEnd,
        ) {
            // Reading dateRange.value here ties this item's recomposition to changes in the
            // selected range.
            val rid = dateRange.value
            // The lambda reads navControllerState.value only when clicked, so it uses the latest
            // navigator without rebuilding the lambda; it is rebuilt only when bill or the state
            // holder changes.
            val openDetails =
                remember(bill, navControllerState) {
                    {
                        openStatisticsVehicleDetails(
                            bill = bill,
                            navController = navControllerState.value,
                        )
                    }
                }
            CashbookStatisticsBillItem(
                bill = bill,
                table = "已售",
                rid = rid,
                modifier = Modifier.fillMaxWidth(),
                listener = openDetails,
            )
            // The Box aligns to TopEnd, so this toggle sits over the top-right corner of the bill
            // item drawn above it.
            CashbookStatisticsToggle(
                click = bill.click,
                listener =
                    remember(bill, scope, selectionState, moneyVisibleState, bulkMoneyVisibleState) {
                        {
                            onBillSelectClick(
                                scope,
                                moneyVisibleState,
                                bulkMoneyVisibleState,
                                selectionState,
                                bill,
                            )
                        }
                    },
            )
        }
        val lineColor = colorResource(R.color.color_DCDCDC)
        // Each item ends with its own divider, so rows are separated without list-level dividers.
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
    }
}

