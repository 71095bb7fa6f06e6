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
import java.time.LocalDate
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

private const val DATE_TYPE_SALE = "销售日期"

private const val DATE_TYPE_GET_CAR = "收车日期"

private const val DATE_TYPE_INUSE = "上牌日期"

private val soldDateTypeOptions = listOf(DATE_TYPE_SALE, DATE_TYPE_GET_CAR, DATE_TYPE_INUSE)

/**
 * The in-use date type picks only a month ("yyyy-MM"), while the sale and get-car date types pick
 * a full day.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(dateType = DATE_TYPE_SALE, dateFormat = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(dateType = DATE_TYPE_GET_CAR, dateFormat = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(dateType = DATE_TYPE_INUSE, dateFormat = "yyyy-MM")
)

private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

private const val PAGE_SIZE = 20

private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"

private const val PRICE_TYPE_SELECTOR_ROUTE = "pages/book/statistics/statistics/components/sold/components/selector"

private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

/**
 * These maps live at file level, so their entries outlast recomposition until
 * resetSoldStatisticsPanelCache clears them.
 */
internal val soldListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

internal val soldPanelStateCache = mutableMapOf<Long, SoldPanelStateCache>()

private val soldCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Clears all three caches and resets the service's sold stat params together, so the next panel
 * opened starts with no saved scroll, state or callback records.
 */
fun resetSoldStatisticsPanelCache() {
    soldListScrollCache.clear()
    soldPanelStateCache.clear()
    soldCallbackRecords.clear()
    bookStatisticsSoldService.resetSoldStatParams()
}

@Composable
fun BookStatisticsStatisticsComponentsSoldSoldPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsSoldPanel(onNavigate = { route, data -> onNavigate(route, data.orEmpty()) })
}


/**
 * Sold statistics panel. Keeps its state per book, wires the refresh, the date picker and the
 * floating scroll-to-top button, and lays out the panel inside a full-size box.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsSoldPanel(
  modifier: Modifier = Modifier,
  bookId: Long = 0,
  onNavigate: (route: String, data: Map<String, Any?>?) -> Unit = { _, _ -> },
  active: Boolean = true,
  keyboardController: KeyboardCustomController? = null
) {
  val scope = rememberCoroutineScope()

  // A bookId of zero or below falls back to the current book from bookService; every per-book
  // cache and remembered state is keyed by this resolved id.
  val safeBookId = remember(bookId) { bookId.takeIf { it > 0L } ?: bookService.getBookId() }

  val cachedScroll = remember(safeBookId) { soldListScrollCache[safeBookId] ?: (0 to 0) }
  val cached = remember(safeBookId) { soldPanelStateCache[safeBookId] }

  val density = LocalDensity.current
  val flingBehavior = ScrollableDefaults.flingBehavior()
  // The fling cap in pixels per second depends on density; at density 3.0 it is 10500 px/s.
  val ds = density.run { 3500.dp.toPx() }
  // Limits the fling velocity of the list to 3500dp per second
  val cappedFlingBehavior = remember(flingBehavior, ds) {
    // Clamps the start velocity in both directions and hands the fling to the default behaviour,
    // so deceleration is unchanged.
    object : FlingBehavior {
      override suspend fun ScrollScope.performFling(initialVelocity: Float): Float =
        with(flingBehavior) { performFling(initialVelocity.coerceIn(-ds, ds)) }
    }
  }
  // Keeps half a viewport of items composed ahead of and behind the visible range.
  val cacheWindow = remember { LazyLayoutCacheWindow(aheadFraction = 0.5f, behindFraction = 0.5f) }
  val lazyListState = rememberLazyListState(
    cacheWindow = cacheWindow,
    initialFirstVisibleItemIndex = cachedScroll.first,
    initialFirstVisibleItemScrollOffset = cachedScroll.second
  )

  // Reuses the cached data source for this book, so items submitted earlier stay in place when the
  // panel returns.
  val smoothList = remember(safeBookId) {
    cached?.smoothList ?: SmoothPagedListDataSource<Bill>(20, false, true) { _, _ -> }
  }

  val currentOnNavigate = rememberUpdatedState(onNavigate)
  val currentActive = rememberUpdatedState(active)
  // The same map goes to every list item.
  val callbackRecords = soldCallbackRecords

  var billList by remember(safeBookId) { mutableStateOf(cached?.billList ?: emptyList()) }
  var summaryData by remember(safeBookId) { mutableStateOf(cached?.summaryData ?: SoldComponentsStatStatisticsSummaryData()) }
  var condition by remember(safeBookId) { mutableStateOf(cached?.condition ?: SoldStatCondition()) }
  var param by remember(safeBookId) { mutableStateOf(cached?.param ?: bookStatisticsSoldService.getSoldStatParams()) }
  var showMore by remember(safeBookId) { mutableStateOf(cached?.showMore ?: false) }

  // Not keyed by book and not cached, so it starts false on each mount.
  var loading by remember { mutableStateOf(false) }

  // refresh
  var refreshing by remember { mutableStateOf(false) }

  var isLoadMoreLoading by remember { mutableStateOf(false) }
  var lastPage by remember(safeBookId) { mutableStateOf(cached?.lastPage ?: false) }
  var memberRole by remember(safeBookId) { mutableStateOf(cached?.memberRole ?: "成员") }

  var initialLoaded by remember(safeBookId) { mutableStateOf(cached?.initialLoaded ?: false) }

  var pageNum by remember(safeBookId) { mutableIntStateOf(cached?.pageNum ?: 1) }

  var priceTarget by remember(safeBookId) { mutableStateOf(cached?.priceTarget ?: SoldPriceTarget()) }

  // date picker
  var showDatePicker by remember { mutableStateOf(false) }
  // Starts at the first entry of soldDateTypeOptions.
  var filterTypeValue by remember { mutableStateOf("销售日期") }
  var tmpDateFrom by remember { mutableStateOf("") }
  var tmpDateTo by remember { mutableStateOf("") }
  var tmpDateTab by remember { mutableIntStateOf(0) }

  // The filter panel may use at most 20% of the screen height; on an 800dp screen that is 160dp.
  val screenHeight = (LocalConfiguration.current.screenHeightDp * 0.2f).dp

  val currentYear = Calendar.getInstance().get(Calendar.YEAR)

  val selectedItems = remember(param) { buildSelectedList(param) }

  val paramView = remember(param) { param.toFilterPanelParamView() }

  // derivedStateOf recomposes only when the first visible index crosses zero, not on every scroll
  // offset change.
  val showToTop by remember { derivedStateOf { lazyListState.firstVisibleItemIndex > 0 } }

  // Reloads the first page, the condition and the summary for the current filter
  suspend fun reloadSoldData() {
    // pageNum must reset to 1 before the query, because the query reads it to fetch the first
    // page.
    loading = true
    pageNum = 1
    val result = bookStatisticsSoldService.querySoldStat(param, pageNum)
    condition = result.condition
    summaryData = result.summaryData
    billList = result.billList
    lastPage = result.lastPage
    // Submitted after billList is replaced, so the data source holds the same list the LazyColumn
    // shows.
    smoothList.submitList(billList)
    isLoadMoreLoading = false
    // Clears the pull-to-refresh indicator for every reload, including ones started by filter or
    // date changes.
    refreshing = false
    loading = false
  }

  fun onDateConfirm(result: DatePickerBothResult) {
    showDatePicker = false
    filterTypeValue = result.dateTypeText
    param = param.copy(dateTypeFilter = result.dateType, dateFrom = result.dateFrom, dateTo = result.dateTo)
    // The picker is closed and param updated before the reload, so the query uses the new date
    // range.
    scope.launch { reloadSoldData() }
  }

  // priceType 0 gets one colour; every other value gets the other.
  val priceColor = if (param.priceType == 0) {
    colorResource(R.color.color_279F45)
  } else {
    colorResource(R.color.color_C40000)
  }

  // priceType 0 to 2 is drawn bold, anything above 2 normal weight.
  val textFontWeight = if (
    param.priceType > 2
  ) {
    FontWeight.Normal
  } else {
    FontWeight.Bold
  }

  // Loads only the first time the panel is active; initialLoaded is set before the suspending
  // load, so a relaunch when active changes never starts a second initial load.
  LaunchedEffect(active) {
    if (!active || initialLoaded) return@LaunchedEffect
    initialLoaded = true
    reloadSoldData()
  }

  // Runs only when the panel leaves composition, saving scroll position and panel state under the
  // book id so a later mount for the same book resumes without reloading.
  DisposableEffect(Unit) {
    onDispose {
      soldListScrollCache[safeBookId] = lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
      soldPanelStateCache[safeBookId] = SoldPanelStateCache(
        smoothList = smoothList,
        billList = billList,
        summaryData = summaryData,
        condition = condition,
        param = param,
        showMore = showMore,
        lastPage = lastPage,
        memberRole = memberRole,
        initialLoaded = initialLoaded,
        pageNum = pageNum,
        priceTarget = priceTarget
      )
    }
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0)),
    contentAlignment = Alignment.TopStart
  ) {
    // refreshing is set before the reload, which clears it when done.
    Refresher(refreshing = refreshing, onRefresh = {
      scope.launch {
        refreshing = true
        reloadSoldData()
      }
    }, modifier = Modifier.fillMaxSize()) {
      Column(Modifier.fillMaxSize()) {
        SoldFilterPanelHost(
          param = param,
          paramView = paramView,
          selectedItems = selectedItems,
          priceTarget = priceTarget,
          expanded = showMore,
          maxHeight = screenHeight,
          keyboardController = keyboardController,
          onParamChange = { newParam ->
            param = newParam
            scope.launch { reloadSoldData() }
          },
          onPriceTargetChange = { target ->
            priceTarget = target
          },
          onToggleExpand = { expanded -> showMore = expanded },
          onDateTap = {
            tmpDateFrom = param.dateFrom ?: ""
            tmpDateTo = param.dateTo ?: ""
            showDatePicker = true
          }
        )

        LazyColumn(
          Modifier.weight(1f).padding(horizontal = 9.dp),
          state = lazyListState,
          flingBehavior = cappedFlingBehavior
        ) {
          // The summary is item 0, so the scroll-to-top button appears once the first bill reaches
          // the top.
          item {
            SoldComponentsStatStatisticsSummaryView(summaryData, condition)
          }

          itemsIndexed(items = billList) { index, bill ->
            SoldBillListItemView(
              index = index,
              bill = bill,
              bookId = safeBookId,
              memberRole = memberRole,
              callbackRecords = callbackRecords,
              onNavigate = currentOnNavigate.value,
              isLastPage = lastPage,
              lastItem = billList.lastIndex,
              priceColor = priceColor,
              textFontWeight = textFontWeight
            )
          }
        }
      }
    }

    // Never shown for an empty list, even if an old scroll position is restored.
    if (showToTop && billList.isNotEmpty()) {
      Image(
        painter = painterResource(id = R.drawable.totop),
        contentDescription = null,
        modifier = Modifier.align(Alignment.BottomEnd)
          .padding(end = 16.dp, bottom = 80.dp)
          .size(45.dp)
          .clip(CircleShape)
          .background(colorResource(R.color.color_FFFFFF))
          .clickable {
            scope.launch {
              lazyListState.animateScrollToItem(0)
            }
          },
        contentScale = ContentScale.Fit)
    }

    // Years run from 1999 through next year.
    if (showDatePicker) {
      DatePickerBoth(
        dateTypeList = soldDateTypeOptions,
        dateTypeConfigList = soldDateTypeConfigList,
        filterTypeValue = filterTypeValue,
        minYear = 1999,
        maxYear = currentYear + 1,
        initialStartDate = tmpDateFrom,
        initialEndDate = tmpDateTo,
        initialTabIndex = tmpDateTab,
        singleDate = false,
        onConfirm = ::onDateConfirm,
        onDismissRequest = { showDatePicker = false }
      )
    }
  }
}

suspend fun loadFirstPage(
    dataSource: SmoothPagedListDataSource<Bill>,
    isLoadingState: MutableState<Boolean>,
    isPendingState: MutableState<Boolean>,
    isRefreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    queryParamState: MutableState<SoldStatQueryParams>,
    conditionState: MutableState<SoldStatCondition>,
    summaryState: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billsState: MutableState<List<Bill>>,
    isLastPageState: MutableState<Boolean>,
    mode: LoadMode
) {
    // A load already in flight wins; a refresh request still clears its indicator so it does not
    // stay spinning.
    if (isLoading(isLoadingState) || isPending(isPendingState)) {
        if (mode == LoadMode.REFRESH) setRefreshing(isRefreshingState, false)
        return
    }
    setLoading(isLoadingState, true)
    setRefreshing(isRefreshingState, mode == LoadMode.REFRESH)
    if (mode == LoadMode.DIALOG) Uni.showLoading()
    try {
        dataSource.beginFirstPage()
        // Reset before the request, because the request reads the page number from this state.
        setPageNum(pageNumState, 1)
        val params = editParams(queryParamState) { it.pageIndex = 1 }
        val res = withContext(Dispatchers.IO) {
            bookStatisticsSoldService.getSoldStatList(readPageNum(pageNumState), 20)
        }
        setCondition(conditionState, res.condition)
        setSummary(summaryState, res.data.toSummaryData())
        val pageList = applyBillSelectedState(queryParamState, res.list, params)
        setBills(billsState, pageList)
        val currentItems = readBills(billsState)
        // Never report fewer items than were received, e.g. a total of 0 with 5 items becomes 5.
        val total = res.total.coerceAtLeast(currentItems.size)
        // Falls back to 20 when the server sends zero or a negative size.
        val pageSize = res.pageSize.takeIf { it > 0 } ?: 20
        // A short page counts as the last one, e.g. 13 items of 20.
        val lastPage = res.lastPage || currentItems.size < 20

        dataSource.initialize(
            SmoothPagedListPage(
                currentItems,
                total,
                res.totalPage,
                pageSize,
                lastPage,
            ),
        )

        setLastPage(isLastPageState, res.lastPage)
        syncParam(queryParamState)
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
    } catch (e: Exception) {
        // On failure the list, cache and summary are emptied rather than left showing stale
        // results.
        setBills(billsState, emptyList())
        dataSource.restoreCached(emptyList())
        setSummary(summaryState, SoldComponentsStatStatisticsSummaryData())
        setLastPage(isLastPageState, false)
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
    } finally {
        // Runs on both paths, so every flag is cleared, including pending.
        setLoading(isLoadingState, false)
        setRefreshing(isRefreshingState, false)
        setPending(isPendingState, false)
    }
}

suspend fun requestSmoothPage(queryParamState: MutableState<SoldStatQueryParams>, page: Int): SmoothPagedListPage<Bill> {
    val res = withContext(Dispatchers.IO) {
        bookStatisticsSoldService.getSoldStatList(page, 20)
    }
    val pageList = applyBillSelectedState(queryParamState, res.list)
    // The total covers at least every item of the earlier pages plus this one.
    val loadedBefore = (page - 1) * 20
    // E.g. page 3 with 7 items gives a total of at least 47.
    return SmoothPagedListPage(
        pageList,
        res.total.coerceAtLeast(loadedBefore + pageList.size),
        res.totalPage,
        res.pageSize.takeIf { it > 0 } ?: 20,
        res.lastPage || pageList.size < 20,
    )
}

fun onSmoothPageLoaded(
    dataSource: SmoothPagedListDataSource<Bill>,
    billsState: MutableState<List<Bill>>,
    pageNumState: MutableIntState,
    isLastPageState: MutableState<Boolean>,
    pageNum: Int,
    page: SmoothPagedListPage<Bill>,
) {
    setBills(billsState, dataSource.loadedItems())
    // maxOf keeps the page number from moving back when an earlier page finishes after a later
    // one.
    setPageNum(pageNumState, maxOf(readPageNum(pageNumState), pageNum))
    setLastPage(isLastPageState, page.lastPage)
}

private fun openDatePickerBothByField(
    queryParams: MutableState<SoldStatQueryParams>,
    pickerDateType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerSelectedField: MutableIntState,
    showDatePickerBothDialog: MutableState<Boolean>,
    selectedField: Int
) {
    val dateType = queryParams.value.resolvePickerDateType()
    val now = LocalDate.now()
    val defaultStartDate = if (dateType == "上牌日期") now.withDayOfMonth(1).format(dateFormatter) else now.format(dateFormatter)
    val defaultEndDate = if (dateType == "上牌日期") now.withDayOfMonth(now.lengthOfMonth()).format(dateFormatter) else now.format(dateFormatter)

    pickerDateType.value = dateType

    pickerStartDate.value = resolveDateTextForPicker(
        if (dateType == "上牌日期") queryParams.value.startInuseDate else queryParams.value.startDate,
        false,
        defaultStartDate
    )
    pickerEndDate.value = resolveDateTextForPicker(
        if (dateType == "上牌日期") queryParams.value.endInuseDate else queryParams.value.endDate,
        true,
        defaultEndDate
    )

    pickerSelectedField.intValue = if (selectedField == 1) 1 else 0

    Uni.hideKeyboard()
    showDatePickerBothDialog.value = true
}

private fun onDatePickerBothConfirm(
    scope: CoroutineScope,
    showDatePickerBothDialog: MutableState<Boolean>,
    pickerDateType: MutableState<String>,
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
    selection: DatePickerBothResult
) {
    showDatePickerBothDialog.value = false

    val selectedDateType = selection.dateType.ifBlank { pickerDateType.value }
    if (selectedDateType == "上牌日期") {
        val nextStart = selection.startDate.toYearMonthText()
        val nextEnd = selection.endDate.toYearMonthText()
        if (queryParams.value.dateType == selectedDateType &&
            queryParams.value.startInuseDate == nextStart &&
            queryParams.value.endInuseDate == nextEnd
        ) {
            return
        }
        editParams(queryParams) {
            it.dateType = selectedDateType
            it.startInuseDate = nextStart
            it.endInuseDate = nextEnd
            it.pageIndex = 1
        }
    } else {
        if (queryParams.value.dateType == selectedDateType &&
            queryParams.value.startDate == selection.startDate &&
            queryParams.value.endDate == selection.endDate
        ) {
            return
        }
        editParams(queryParams) {
            it.dateType = selectedDateType
            it.startDate = selection.startDate
            it.endDate = selection.endDate
            it.pageIndex = 1
        }
    }

    scope.launch {
        loadFirstPage(
            smoothList, loading, loadingMore, refreshing, pageNum, queryParams,
            condition, summaryData, billList, lastPage, LoadMode.DIALOG
        )
    }
}

private fun onPriceTypeClick(
    bookId: Long,
    scope: CoroutineScope,
    queryParams: MutableState<SoldStatQueryParams>,
    priceTypeTarget: MutableState<SoldPriceTarget>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: Map<String, Pair<String, String>>,
    onOpenNewPage: State<(String, Map<String, Any>) -> Unit>
) {
    val callbackId = registerCallback(callbacks, bookId, priceTypeTarget, "price_type", "price_type") { params ->
        val paramsMap = params.asMap().orEmpty()
        val selectedId = asLong(paramsMap["userId"])
        val selectedName = asString(paramsMap["name"])
        val selectedPortrait = asString(paramsMap["portrait"])
        // Ids 1..3 select the built-in price types 0..2; larger ids select a member.
        val selectedPriceType = when {
            selectedId == 1L -> 0
            selectedId == 2L -> 1
            selectedId == 3L -> 2
            selectedId > 0L -> selectedId.toInt()
            else -> queryParams.value.priceType
        }
        if (selectedPriceType == queryParams.value.priceType) {
            return@registerCallback
        }

        priceTypeTarget.value = if (selectedPriceType > 2) {
            SoldPriceTarget(
                selectedPriceType.toLong(),
                selectedName.ifBlank { "成员$selectedPriceType" },
                selectedPortrait
            )
        } else {
            SoldPriceTarget()
        }

        editParams(queryParams) {
            it.priceType = selectedPriceType
            it.pageIndex = 1
        }
        scope.launch {
            loadFirstPage(
                smoothList, loading, loadingMore, refreshing, pageNum, queryParams,
                condition, summaryData, billList, lastPage, LoadMode.DIALOG
            )
        }
    }

    onOpenNewPage.value(
        "pages/book/statistics/statistics/components/sold/components/selector",
        mapOf(
            "bookId" to bookId,
            "priceType" to queryParams.value.priceType,
            "event" to callbackId,
            "callbackId" to callbackId
        )
    )
}

private fun commitPrice(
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
    isStart: Boolean,
    raw: String
) {
    val nextValue = normalizePriceInput(raw)
    if (!isValidPriceInput(nextValue)) {
        Uni.showToast("请输入正确金额")
        return
    }

    var start = if (isStart) nextValue else queryParams.value.startPrice
    var end = if (isStart) queryParams.value.endPrice else nextValue

    val startNum = start.toDoubleOrNull()
    val endNum = end.toDoubleOrNull()
    if (startNum != null && endNum != null && startNum > endNum) {
        val tmp = start
        start = end
        end = tmp
    }

    editParams(queryParams) {
        it.startPrice = start
        it.endPrice = end
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(
            smoothList, loading, loadingMore, refreshing, pageNum, queryParams,
            condition, summaryData, billList, lastPage, LoadMode.DIALOG
        )
    }
}


/**
 * Fields A and C both pass 0 as the final argument, and B and D both pass 1. Apart from that
 * value, all four make the same call.
 */
private fun onDatePickFieldA(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 0)
}

private fun onDatePickFieldB(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 1)
}

private fun onDatePickFieldC(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 0)
}

private fun onDatePickFieldD(
    paramsState: MutableState<SoldStatQueryParams>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickedState: MutableState<String>,
    indexState: MutableIntState,
    visibleState: MutableState<Boolean>
) {
    openDatePickerBothByField(paramsState, startDateState, endDateState, pickedState, indexState, visibleState, 1)
}

/**
 * A passes true and B passes false. That flag is the only thing that differs between the two price
 * keyboard entry points.
 */
private fun onPriceKeyboardOpenA(
    controller: KeyboardCustomController,
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    listSource: SmoothPagedListDataSource<Bill>,
    priceStateA: MutableState<String>,
    priceStateB: MutableState<String>,
    priceStateC: MutableState<String>,
    indexState: MutableIntState,
    priceStateD: MutableState<String>,
    priceStateE: MutableState<String>,
    priceStateF: MutableState<String>,
    priceStateG: MutableState<String>
) {
    openPriceKeyboard(
        controller, paramsState, scope, listSource,
        priceStateA, priceStateB, priceStateC, indexState, priceStateD, priceStateE, priceStateF, priceStateG,
        true
    )
}

private fun onPriceKeyboardOpenB(
    controller: KeyboardCustomController,
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    listSource: SmoothPagedListDataSource<Bill>,
    priceStateA: MutableState<String>,
    priceStateB: MutableState<String>,
    priceStateC: MutableState<String>,
    indexState: MutableIntState,
    priceStateD: MutableState<String>,
    priceStateE: MutableState<String>,
    priceStateF: MutableState<String>,
    priceStateG: MutableState<String>
) {
    openPriceKeyboard(
        controller, paramsState, scope, listSource,
        priceStateA, priceStateB, priceStateC, indexState, priceStateD, priceStateE, priceStateF, priceStateG,
        false
    )
}

private fun onGetcarPersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    // The getcar and pay pickers load candidates with costPersonsLoader, while the sale and payee
    // pickers use serviceMenLoader. Keep this pairing when adding a picker.
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择收车人",
        "getcar",
        currentQueryParams(paramsState).getcarPersons,
        costPersonsLoader()
    ) {
        // The picked list replaces the whole getcar filter; it is not merged with the old one. An
        // empty list clears the filter.
        onGetcarPersonsPicked(paramsState, it)
    }
}

private fun onGetcarPersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params ->
        applyGetcarPersons(
            list = list,
            params = params,
        )
    }
}

/**
 * This mutates the params it is given. It is meant to run inside editParams, which applies the
 * change to paramsState.
 */
private fun applyGetcarPersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    params.getcarPersons = list
    // Changing a filter restarts paging at page 1. Otherwise a page index from the earlier result
    // set would be carried into a query whose results may be shorter.
    params.pageIndex = 1
}

private fun onSalePersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择销售人",
        "sale",
        currentQueryParams(paramsState).salePersons,
        serviceMenLoader()
    ) {
        // Like the getcar callback, this replaces the sale filter and restarts paging.
        onSalePersonsPicked(paramsState, it)
    }
}

private fun onSalePersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params -> applySalePersons(list, params) }
}

private fun applySalePersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    // Unlike the payer and payee filters, the sale filter leaves the other person filters
    // untouched.
    params.salePersons = list
    params.pageIndex = 1
}

private fun onPayPersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择付款人",
        "pay",
        currentQueryParams(paramsState).payPersons,
        costPersonsLoader()
    ) {
        onPayPersonsPicked(paramsState, it)
    }
}

private fun onPayPersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params -> applyPayPersons(list, params) }
}

// Payer and payee filters exclude each other: choosing one clears the other.
private fun applyPayPersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    params.payPersons = list
    params.payeePersons = emptyList()
    params.pageIndex = 1
}

private fun onPayeePersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<List<PersonFilterRef>>,
    stateC: MutableState<List<PersonFilterRef>>,
    indexState: MutableIntState,
    stateD: MutableState<String>,
    stateE: MutableState<String>,
    stateF: MutableState<String>,
    stateG: MutableState<String>,
    extras: Map<String, Any>,
    stateH: MutableState<Boolean>,
    stateI: State<Any?>
) {
    openPersonPicker(
        scope,
        personId,
        listSource,
        stateA,
        stateB,
        stateC,
        indexState,
        paramsState,
        stateD,
        stateE,
        stateF,
        stateG,
        extras,
        stateH,
        stateI,
        "选择收款人",
        "payee",
        currentQueryParams(paramsState).payeePersons,
        serviceMenLoader()
    ) {
        onPayeePersonsPicked(paramsState, it)
    }
}

private fun onPayeePersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    editParams(paramsState) { params -> applyPayeePersons(list, params) }
}

/**
 * This mirrors applyPayPersons. Setting payees clears payers, so at most one of the two lists is
 * non-empty after either setter runs.
 */
private fun applyPayeePersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    params.payeePersons = list
    params.payPersons = emptyList()
    params.pageIndex = 1
}

private fun payPersonAmountName(
    paramsState: MutableState<SoldStatQueryParams>,
    it: StatisticsAmountItem
): String {
    // The label is resolved against the payer filter only. Because payer and payee filters exclude
    // each other, at most one of these two helpers sees a non-empty list.
    return it.resolvePersonAmountName(currentQueryParams(paramsState).payPersons)
}

private fun payeePersonAmountName(
    paramsState: MutableState<SoldStatQueryParams>,
    it: StatisticsAmountItem
): String {
    return it.resolvePersonAmountName(currentQueryParams(paramsState).payeePersons)
}

private fun showStatisticsTip() {
    // This fires with an empty payload. Any handler registered for "statistics-showTip" must not
    // expect data in the map.
    EventUtil.fire<Map<String, Any?>>(
        "statistics-showTip",
        emptyMap()
    )
}

private fun toggleFlag(state: MutableState<Boolean>) {
    // This reads the current value before writing its negation. Two quick calls made before
    // recomposition still flip twice, because each call reads the stored value directly.
    writeFlag(state, !readFlag(state))
}

// Placeholder for an empty list: loading indicator while loading, empty state otherwise.
@Composable
private fun LazyItemScope.soldListStatus(state: MutableState<Boolean>) {
    if (readLoadingFlag(state)) {
        SoldLoadingState()
    } else {
        SoldEmptyState()
    }
}

private fun soldItemKey(it: Bill): Any {
    return "statistics_sold_bill"
}

/**
 * The spacer is added as its own keyless list item, so it takes up an item slot in the LazyList.
 */
private fun LazyListScope.addSpacerItem(height: Dp) {
    item {
        Spacer(Modifier.height(height))
    }
}

/**
 * 功能：点击统计面板的快捷返回按钮。
 */
internal fun scrollSoldListToTop(
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // Scrolling has to run in a coroutine, so it is launched in the given scope and this function
    // returns before the scroll finishes.
    scope.launch {
        cn.valrorio.book.pages.book.statistics.statistics.components.sold.soldPanelScrollToStart(listState)
    }
}

/**
 * 功能：隐藏统计底部弹出面板。
 */
internal fun closeSoldPanel(visible: MutableState<Boolean>) {
    // Only clears the flag, so calling it on an already hidden panel changes nothing.
    visible.value = false
}

/**
 * 功能：渲染已售页面，展示已售统计面板。
 * @param modifier 外部传入的修饰符。
 * @param onNavigate 页面跳转回调。
 */
@Composable
fun Sold(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsSoldPanel(
        modifier = modifier,
        onNavigate = onNavigate,
    )
}

/**
 * 功能：渲染已售页面的加载等待内容。
 */
@Composable
private fun SoldLoadingState() {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // FillBounds stretches the animation to exactly 90×60 dp, whatever its own aspect ratio.
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier.padding(top = 100.dp, bottom = 60.dp).size(width = 90.dp, height = 60.dp),
            scale = ContentScale.FillBounds,
        )
    }
}


private val SoldEmptyIconTopPadding = 55.dp
private val SoldEmptyIconBottomPadding = 60.dp
private val SoldEmptyIconWidth = 150.dp
private val SoldEmptyIconHeight = 75.dp

private val SoldLeftPanelExpandedHeight = 520.dp
private val SoldEmptyMinHeight = 230.dp
private val SoldPanelContentHeight = 280.dp

@Composable
private fun SoldEmptyState(
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier
                .padding(top = SoldEmptyIconTopPadding, bottom = SoldEmptyIconBottomPadding)
                .size(width = SoldEmptyIconWidth, height = SoldEmptyIconHeight),
            contentScale = ContentScale.Fit,
        )
    }
}

private fun toFilterPanelParamView(params: SoldStatQueryParams): SoldFilterPanelParamView {
    // The arguments are positional, so their order must match the constructor.
    return SoldFilterPanelParamView(
        params.dateType,
        toYearMonthPlaceholder(params.startInuseDate),
        toYearMonthPlaceholder(params.endInuseDate),
        toDatePlaceholder(params.startDate),
        toDatePlaceholder(params.endDate),
        params.selectAll,
        params.startPrice,
        params.endPrice,
    )
}

private fun resolvePickerDateType(params: SoldStatQueryParams): String {
    // An unrecognised date type falls back to the first option, sale date.
    return if (params.dateType in soldDateTypeOptions) params.dateType else "销售日期"
}

private fun currentPriceTypeText(params: SoldStatQueryParams, priceTarget: SoldPriceTarget): String {
    return when (params.priceType) {
        0 -> "车辆成本"
        1 -> "车辆利润"
        2 -> "销售价"
        else -> priceTarget.name.ifBlank { "成员${params.priceType}" }
    }
}

private fun keyboardTipPrefix(params: SoldStatQueryParams): String {
    return when (params.priceType) {
        0 -> "成本"
        2 -> "销售价"
        else -> "利润"
    }
}

/**
 * Tags appear in the order of these checks, and empty categories are left out.
 */
private fun buildSelectedList(param: SoldStatQueryParams): List<SoldSelectedTagItem> {
    val result = mutableListOf<SoldSelectedTagItem>()
    if (param.getcarPersons.isNotEmpty()) result.add(SoldSelectedTagItem("收车人", param.getcarPersons.map { it.name }))
    if (param.salePersons.isNotEmpty()) result.add(SoldSelectedTagItem("销售人", param.salePersons.map { it.name }))
    if (param.payPersons.isNotEmpty()) result.add(SoldSelectedTagItem("付款人", param.payPersons.map { it.name }))
    if (param.payeePersons.isNotEmpty()) result.add(SoldSelectedTagItem("收款人", param.payeePersons.map { it.name }))
    if (param.filters.isNotEmpty()) result.add(SoldSelectedTagItem("筛选", param.filters))
    if (param.getcarChannels.isNotEmpty()) result.add(SoldSelectedTagItem("收车渠道", param.getcarChannels))
    if (param.carLabels.isNotEmpty()) result.add(SoldSelectedTagItem("车辆标签", param.carLabels))
    if (param.carports.isNotEmpty()) result.add(SoldSelectedTagItem("车库位置", param.carports))
    if (param.payAccounts.isNotEmpty()) result.add(SoldSelectedTagItem("收支账户", param.payAccounts))
    if (param.customerSources.isNotEmpty()) result.add(SoldSelectedTagItem("客户来源", param.customerSources))
    if (param.churus.isNotEmpty()) result.add(SoldSelectedTagItem("出入库申请", param.churus))
    if (param.reports.isNotEmpty()) result.add(SoldSelectedTagItem("检测报告", param.reports))
    if (param.profits.isNotEmpty()) result.add(SoldSelectedTagItem("利润分配", param.profits))
    // Item labels carry a two-character prefix; keep the full text if nothing remains after dropping it
    if (param.items.isNotEmpty()) result.add(SoldSelectedTagItem("收支项目", param.items.map { it.drop(2).ifBlank { it } }))
    if (param.links.isNotEmpty()) result.add(SoldSelectedTagItem("总览关联账本", param.links.map { it.name }))
    if (param.kaipiaos.isNotEmpty()) result.add(SoldSelectedTagItem("开票过户", param.kaipiaos))
    if (param.hechePersons.isNotEmpty()) result.add(SoldSelectedTagItem("合车人", param.hechePersons.map { it.name }))
    // The loan entries follow the sale type in the same tag.
    if (param.saletype.isNotBlank()) result.add(SoldSelectedTagItem("销售方式", listOf(param.saletype) + param.loan))
    if (param.brandInfo.carBrandId.isNotBlank()) {
        // Trimming drops the trailing space when series is blank.
        result.add(SoldSelectedTagItem("车辆品牌", listOf((param.brandInfo.brand + " " + param.brandInfo.series).trim())))
    }
    return result
}

private fun leftContentHeight(data: SoldComponentsStatStatisticsSummaryData, expanded: Boolean): Dp {
    if (expanded) {
        return SoldLeftPanelExpandedHeight
    }
    if (data.heches.isEmpty()) {
        return SoldEmptyMinHeight
    }
    return SoldPanelContentHeight
}

private fun rightContentHeight(data: SoldComponentsStatStatisticsSummaryData, expanded: Boolean): Dp {
    // When expanded, both panels use the same height.
    if (expanded) {
        return SoldLeftPanelExpandedHeight
    }
    if (data.heches.isEmpty()) {
        return SoldEmptyMinHeight
    }
    // The right panel also shrinks when both detail lists are empty, even if heches has entries.
    if (data.list.isEmpty() && data.list2.isEmpty()) {
        return SoldEmptyMinHeight
    }
    return SoldPanelContentHeight
}

private fun rightNoDataText(params: SoldStatQueryParams): String {
    val hasPay = params.payPersons.isNotEmpty()
    val hasPayee = params.payeePersons.isNotEmpty()
    // When both payer and payee filters are set, the payer message takes priority.
    return when {
        hasPay -> "暂无付款项目"
        hasPayee -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun resolvePersonAmountName(item: StatisticsAmountItem, selectedList: List<PersonFilterRef>): String {
    // A zero userId keeps the item's own name. Otherwise the name from the matching selected
    // filter wins, with the item's name as fallback.
    if (item.userId == 0L) {
        return item.name
    }
    return selectedList.firstOrNull { it.userId == item.userId }?.name ?: item.name
}

// Picks the car type that occurs most often among the bills, defaulting to private cars
private fun resolveCarType(bills: List<Bill>): String {
    var privateCount = 0
    var truckCount = 0
    var motoCount = 0
    bills.forEach {
        when (it.carType) {
            "卡车货车" -> truckCount++
            "摩托车" -> motoCount++
            else -> privateCount++
        }
    }
    // Ties go to private cars first, then trucks over motorcycles: 2 trucks, 2 motorcycles and 1
    // private car give "卡车货车". An empty list gives "私家车".
    return when {
        truckCount > privateCount && truckCount >= motoCount -> "卡车货车"
        motoCount > privateCount && motoCount > truckCount -> "摩托车"
        else -> "私家车"
    }
}

private fun resolveDateTextForPicker(sourceDateText: String, isEndDate: Boolean, fallbackDateText: String): String {
    // Falls back to the given text only when the source can't be parsed.
    val actual = normalizeDateTextForPicker(sourceDateText, isEndDate)
    if (actual.isNotBlank()) {
        return actual
    }
    return fallbackDateText
}

// Normalizes "yyyy/MM[/dd]" or "yyyy-MM[-dd]" to "yyyy-MM-dd"; a missing day becomes the first day,
// or the last day of the month for an end date. Returns "" when the text can't be parsed.
private fun normalizeDateTextForPicker(sourceDateText: String, isEndDate: Boolean): String {
    val source = sourceDateText.trim()
    // Text containing "----" is an unset placeholder such as "----/--/--" from toDatePlaceholder,
    // and is treated as no date.
    if (source.isBlank() || source.contains("----")) {
        return ""
    }
    // Both separators are accepted, and a third part that is not a number falls back to the
    // default day.
    val parts = source.replace("/", "-").split("-")
    if (parts.size < 2) {
        return ""
    }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val rawMonth = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    val month = rawMonth.coerceIn(1, 12)
    val lastDay = YearMonth.of(year, month).lengthOfMonth()
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, lastDay)
        ?: if (isEndDate) lastDay else 1
    return "%04d-%02d-%02d".format(year, month, day)
}

private fun toDatePlaceholder(value: String): String {
    // Blank input becomes the dashed placeholder; otherwise dashes become slashes, so "2024-03-05"
    // shows as "2024/03/05".
    return value.trim().ifBlank { null }?.replace("-", "/") ?: "----/--/--"
}

private fun toYearMonthPlaceholder(value: String): String {
    return value.trim().ifBlank { null }?.replace("-", "/") ?: "----/--"
}

/**
 * Keeps the first seven characters of the normalized text. Shorter text is returned as it is, not
 * padded.
 */
private fun String.toYearMonthText(): String {
  val normalized = normalizeDateTextForPicker(this, false)
  return normalized.takeIf { it.length >= 7 }?.substring(0, 7)
    ?: normalized
}

/**
 * Only trims the ends before dropping the trailing 元, so "1,234.50元" becomes "1234.50". Commas are
 * removed anywhere, which means they are treated as thousands separators and never as decimal
 * marks.
 */
private fun normalizePriceInput(value: String): String {
  return value.trim().replace(",", "").removeSuffix("元")
}

private fun isValidPriceInput(value: String): Boolean {
  // A blank field counts as valid so the input can be left empty.
  if (value.isBlank()) return true
  // The pattern allows an optional minus sign, whole digits and at most two decimals. "12." and
  // "-3.5" match, while ".5" and "1,000" do not, so normalize the text first.
  return value.matches(Regex("""-?\d+(\.\d{0,2})?"""))
}

/**
 * A missing or blank field falls back to zero with its unit. remainEarnings and paidServiceCharge
 * fall back to "" instead.
 */
internal fun Map<String, Any?>.toSummaryData(): SoldComponentsStatStatisticsSummaryData {
  return SoldComponentsStatStatisticsSummaryData(
    saleCars = this["saleCars"].asString("0辆").ifBlank { "0辆" },
    earnings = this["earnings"].asString("0元").ifBlank { "0元" },
    remainEarnings = this["remainEarnings"].asString(),
    myProfitPer = this["myProfitPer"].asString("0%").ifBlank { "0%" },
    myProfit = this["myProfit"].asString("0元").ifBlank { "0元" },
    stockPerDay = this["stockPerDay"].asString("0天").ifBlank { "0天" },
    perEarnings = this["perEarnings"].asString("0元").ifBlank { "0元" },
    perCost = this["perCost"].asString("0元").ifBlank { "0元" },
    salePerPrice = this["salePerPrice"].asString("0元").ifBlank { "0元" },
    allCostHeche = this["allCostHeche"].asString("0元").ifBlank { "0元" },
    payPersonCost = this["payPersonCost"].asString("0元").ifBlank { "0元" },
    payPersonCosts = this["payPersonCosts"].toStatisticsAmountItems(),
    payeePersonSale = this["payeePersonSale"].asString("0元").ifBlank { "0元" },
    payeePersonSales = this["payeePersonSales"].toStatisticsAmountItems(),
    paidCost = this["paidCost"].asString("0元").ifBlank { "0元" },
    surplusCost = this["surplusCost"].asString("0元").ifBlank { "0元" },
    paidSale = this["paidSale"].asString("0元").ifBlank { "0元" },
    paidServiceCharge = this["paidServiceCharge"].asString(),
    surplusSale = this["surplusSale"].asString("0元").ifBlank { "0元" },
    allSale = this["allSale"].asString("0元").ifBlank { "0元" },
    allCost = this["allCost"].asString("0元").ifBlank { "0元" },
    list = this["list"].toStatisticsLineItems(),
    list2 = this["list2"].toStatisticsLineItems(),
    heches = this["heches"].toStatisticsHecheItems()
  )
}

/**
 * Only a List or JSONArray is read, and anything else, including null, gives an empty list.
 * Entries that are neither an item nor map-like are dropped.
 */
private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsAmountItemOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
  if (this is StatisticsAmountItem) return this
  val map = asMap() ?: return null
  return StatisticsAmountItem(
    userId = map["userId"].asLong(),
    name = map["name"].asString(),
    value = map["value"].asString()
  )
}

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsLineItemOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
  if (this is StatisticsLineItem) return this
  val map = asMap() ?: return null
  return StatisticsLineItem(
    name = map["name"].asString(),
    value = map["value"].asString(),
    paid = map["paid"].asString(),
    refund = map["refund"].asString(),
    unpaid = map["unpaid"].asString(),
    serviceCharge = map["serviceCharge"].asString()
  )
}

private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> {
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsHecheItemOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
  if (this is StatisticsHecheItem) return this
  val map = asMap() ?: return null
  return StatisticsHecheItem(
    portrait = map["portrait"].asString(),
    nickname = map["nickname"].asString(),
    userId = map["userId"].asLong(),
    count = map["count"].asString(),
    stockPerDay = map["stockPerDay"].asString(),
    allMoney = map["allMoney"].asString(),
    showAllProfit = map["showAllProfit"].asBoolean(),
    allProfitName = map["allProfitName"].asString(),
    allProfit = map["allProfit"].asString(),
    showProfit = map["showProfit"].asBoolean(),
    profitName = map["profitName"].asString(),
    profit = map["profit"].asString()
  )
}

// Accepts a map, a JSON object or a JSON object text; anything else yields null.
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
  // The Map cast does not check key types. Text that fails to parse as a JSON object yields null
  // and never throws.
  return when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
  }
}

/**
 * Only null gets the default, so an empty string comes back empty. Callers add ifBlank when they
 * need a fallback. Non-string values use toString, so a number arrives without a unit such as 元.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
  return when (this) {
    is String -> this
    null -> defaultValue
    else -> toString()
  }
}

/**
 * Numbers are truncated toward zero, so 12.9 becomes 12. A string must be an integer: "12.5" and
 * "" both give the default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
  return when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    else -> defaultValue
  }
}

/**
 * Numbers go through toInt first, so 0.5 counts as false. Strings are trimmed and compared
 * ignoring case, and any other text gives the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  return when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
      "1", "true" -> true
      "0", "false" -> false
      else -> defaultValue
    }
    else -> defaultValue
  }
}

/**
 * Null and blank entries are dropped, and a single non-blank string becomes a one-element list.
 */
private fun Any?.asStringList(): List<String> {
  return when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf { item -> item.isNotBlank() } }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index)?.toString()?.takeIf { item -> item.isNotBlank() } }
    is String -> if (isBlank()) emptyList() else listOf(this)
    else -> emptyList()
  }
}

private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
  return when (this) {
    is List<*> -> mapNotNull { it.toPersonFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toPersonFilterRefOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
  if (this is PersonFilterRef) return this
  val map = asMap() ?: return null
  val name = map["name"].asString()
  // An entry with a blank name is dropped, while a missing userId becomes 0.
  if (name.isBlank()) return null
  return PersonFilterRef(
    name = name,
    userId = map["userId"].asLong()
  )
}

private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
  return when (this) {
    is List<*> -> mapNotNull { it.toLinkBookFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toLinkBookFilterRefOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
  if (this is LinkBookFilterRef) return this
  val map = asMap() ?: return null
  val name = map["name"].asString()
  // An entry with a blank name is dropped, while a missing bookId becomes 0.
  if (name.isBlank()) return null
  return LinkBookFilterRef(
    bookId = map["bookId"].asLong(),
    name = name
  )
}

/**
 * These keys match the ones read by toPersonFilterRefOrNull, so a converted ref reads back
 * unchanged.
 */
internal fun PersonFilterRef.toMapValue(): Map<String, Any?> {
  return mapOf(
    "name" to name,
    "userId" to userId
  )
}

/**
 * These keys match the ones read by toLinkBookFilterRefOrNull, so the conversion round-trips.
 */
internal fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
  return mapOf(
    "bookId" to bookId,
    "name" to name
  )
}

internal fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
  return mapOf(
    "brand" to brand,
    "carBrandId" to carBrandId,
    "series" to series,
    "carSeriesId" to carSeriesId
  )
}

// Accepts either a BrandFilterInfo or a loosely typed map with the same fields.
private fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    if (this is BrandFilterInfo) return this
    val m = this.asMap() ?: return null
    return BrandFilterInfo(
        brand = m["brand"].asString(),
        carBrandId = m["carBrandId"].asString(),
        series = m["series"].asString(),
        carSeriesId = m["carSeriesId"].asString()
    )
}

internal fun org.json.JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps keys in the order keys() returns them.
    val out = linkedMapOf<String, Any?>()
    val it = keys()
    while (it.hasNext()) {
        val key = it.next()
        when (val raw = opt(key)) {
            // JSONObject.NULL is a sentinel object, not null, so it is turned into Kotlin null for
            // callers' null checks.
            org.json.JSONObject.NULL -> out[key] = null
            is org.json.JSONObject -> out[key] = raw.toMapValue()
            is org.json.JSONArray -> out[key] = raw.toListValue()
            else -> out[key] = raw
        }
    }
    return out
}

private fun org.json.JSONArray.toListValue(): List<Any?> {
    // Nested arrays and objects convert recursively; an empty array gives an empty list.
    return (0 until length()).map { index ->
        when (val raw = opt(index)) {
            org.json.JSONObject.NULL -> null
            is org.json.JSONObject -> raw.toMapValue()
            is org.json.JSONArray -> raw.toListValue()
            else -> raw
        }
    }
}
