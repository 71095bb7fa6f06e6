package cn.valrorio.book.pages.book.statistics.statistics.components.sold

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryView
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookService
import java.util.Calendar
import kotlinx.coroutines.launch

private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

// Scroll position of the sold list per book, restored when the panel is shown again
private val soldListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

// Panel state per book, restored when the panel is shown again
private val soldPanelStateCache = mutableMapOf<Long, SoldPanelStateCache>()

/**
 * Shared by every panel and every book, since it lives at file level and is not keyed by book id.
 */
private val soldCallbackRecords = mutableMapOf<String, Pair<String, String>>()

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
