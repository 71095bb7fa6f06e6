/*
 * Shows the sold-vehicle statistics for one book: a filter header, a summary card and a paged list
 * of bills that can each be selected. The current query lives in bookStatisticsSoldService. Every
 * handler changes it through editParams, which writes to the service and copies the result into
 * Compose state, and then calls loadFirstPage. loadFirstPage fetches page one, the conditions and
 * the summary, and resets the SmoothPagedListDataSource; later pages arrive through
 * requestSmoothPage and onSmoothPageLoaded. Pickers on other pages report back through one-shot
 * EventUtil events that registerCallback tracks in a shared map. Per-book panel state and scroll
 * position go into module-level caches when the panel is disposed, and the helpers at the end turn
 * loosely typed maps and JSON into models.
 */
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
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
import kotlinx.coroutines.CancellationException
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.CashbookStatisticsSoldFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.CashbookStatisticsSoldStatCard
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

/**
 * The three date-type labels are sent as SoldStatQueryParams.dateType. The in-use and sale texts
 * also appear as literals in openDatePickerBothByField, onDatePickerBothConfirm and
 * resolvePickerDateType, so a change here must be made there too.
 */
private const val DATE_TYPE_SALE = "销售日期"

private const val DATE_TYPE_GET_CAR = "收车日期"

private const val DATE_TYPE_INUSE = "上牌日期"

/**
 * The order matters: the date-type action sheet maps its tapIndex back into this list, so index 0
 * is the sale date.
 */
private val soldDateTypeOptions = listOf(DATE_TYPE_SALE, DATE_TYPE_GET_CAR, DATE_TYPE_INUSE)

/**
 * Tells DatePickerBoth how precise each type is: the in-use type picks only year and month, and
 * the other two pick full days.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(dateType = DATE_TYPE_SALE, dateFormat = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(dateType = DATE_TYPE_GET_CAR, dateFormat = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(dateType = DATE_TYPE_INUSE, dateFormat = "yyyy-MM")
)

/**
 * Formats the default picker dates that openDatePickerBothByField builds from today.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * Used as the request size for every page and as the short-page test: any page with fewer than 20
 * items counts as the last one.
 */
private const val PAGE_SIZE = 20

/**
 * Field indices passed to DatePickerBoth as the initially active field; openDatePickerBothByField
 * turns any value other than 1 into 0.
 */
private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"

private const val PRICE_TYPE_SELECTOR_ROUTE = "pages/book/statistics/statistics/components/sold/components/selector"

/**
 * Destination of openPersonPicker, which sends the title, the selectable persons, the current
 * selection and the event name to return on.
 */
private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

/**
 * Keyed by book id and holding the first visible item index and its pixel offset. It is written
 * when the panel is disposed and read once when the list state is created.
 */
internal val soldListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

/**
 * Keyed by book id. It is filled on dispose, and registerCallback also updates its param and
 * priceTarget when a picker event fires, so a choice made while the panel is gone still shows when
 * the panel comes back.
 */
internal val soldPanelStateCache = mutableMapOf<Long, SoldPanelStateCache>()

/**
 * Maps a picker key such as "filter", "price_type" or "getcar" to its event name and listener id.
 * The map is shared by all books, so each key has at most one live listener at a time.
 */
private val soldCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Drops all cached panel state, detaches every pending picker listener and resets the service's
 * query, so the next panel starts from defaults.
 */
fun resetSoldStatisticsPanelCache() {
    soldListScrollCache.clear()
    soldPanelStateCache.clear()
    // Listeners are detached before the map is cleared; otherwise they would stay registered with
    // no record left to remove them.
    soldCallbackRecords.values.forEach { (eventName, listenerId) -> EventUtil.off(eventName, listenerId) }
    soldCallbackRecords.clear()
    bookStatisticsSoldService.resetSoldStatParams()
}

/**
 * Route entry point: it passes no bookId, so the panel uses bookService's current book, and it
 * turns a null navigation payload into an empty map.
 */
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

  // A non-positive id, including the default 0, falls back to bookService.getBookId(). Every
  // per-book remember below is keyed on this value.
  val safeBookId = remember(bookId) { bookId.takeIf { it > 0L } ?: bookService.getBookId() }

  // Read once per book; a book with no saved scroll starts at item 0, offset 0.
  val cachedScroll = remember(safeBookId) { soldListScrollCache[safeBookId] ?: (0 to 0) }
  // Null on the first visit to a book, and then every field below takes its default.
  val cached = remember(safeBookId) { soldPanelStateCache[safeBookId] }

  val density = LocalDensity.current
  val flingBehavior = ScrollableDefaults.flingBehavior()
  // The fling limit in pixels per second; at density 3, 3500dp becomes 10500 px/s.
  val ds = density.run { 3500.dp.toPx() }
  // Limits the fling velocity of the list to 3500dp per second
  val cappedFlingBehavior = remember(flingBehavior, ds) {
    object : FlingBehavior {
      /**
       * coerceIn limits both directions, so at density 3 a fling of -12000 px/s is sent on as
       * -10500.
       */
      override suspend fun ScrollScope.performFling(initialVelocity: Float): Float =
        with(flingBehavior) { performFling(initialVelocity.coerceIn(-ds, ds)) }
    }
  }
  // Keeps items prepared for half a viewport ahead of and behind the visible area.
  val cacheWindow = remember { LazyLayoutCacheWindow(aheadFraction = 0.5f, behindFraction = 0.5f) }
  // The cached position is used only when the state is first created; later changes to
  // cachedScroll do not move the list.
  val lazyListState = rememberLazyListState(
    cacheWindow = cacheWindow,
    initialFirstVisibleItemIndex = cachedScroll.first,
    initialFirstVisibleItemScrollOffset = cachedScroll.second
  )

  // Reusing the cached data source keeps the loaded pages when the panel is remounted for the same
  // book. A new source uses PAGE_SIZE and keys each item by billId.
  val smoothList = remember(safeBookId) {
    cached?.smoothList ?: SmoothPagedListDataSource<Bill>(PAGE_SIZE, false, true) { it.billId }
  }

  // Callbacks that fire after recomposition, such as picker results and the bill tap, read this
  // holder so they always use the latest onNavigate.
  val currentOnNavigate = rememberUpdatedState(onNavigate)
  val currentActive = rememberUpdatedState(active)
  // An alias of the module-level map, so picker registrations outlive this panel instance.
  val callbackRecords = soldCallbackRecords

  // These five states are keyed by book and start from the cached snapshot when one exists; the
  // query params otherwise come from the service.
  val billList = remember(safeBookId) { mutableStateOf(cached?.billList ?: emptyList()) }
  val summaryData = remember(safeBookId) { mutableStateOf(cached?.summaryData ?: SoldComponentsStatStatisticsSummaryData()) }
  val condition = remember(safeBookId) { mutableStateOf(cached?.condition ?: SoldStatCondition()) }
  val param = remember(safeBookId) { mutableStateOf(cached?.param ?: bookStatisticsSoldService.getSoldStatParams()) }
  val showMore = remember(safeBookId) { mutableStateOf(cached?.showMore ?: false) }

  // Not keyed by book. loadFirstPage uses it as its busy flag, and it is not saved in the cache,
  // so a remounted panel always starts idle.
  val loading = remember { mutableStateOf(false) }

  // refresh
  val refreshing = remember { mutableStateOf(false) }

  // loadFirstPage treats this flag like loading: while it is true a dialog load waits and any
  // other load gives up. loadFirstPage also clears it when it finishes.
  val isLoadMoreLoading = remember { mutableStateOf(false) }
  // Mirrors the last page flag of the data source. It is kept in the cache so a remount knows
  // whether more pages remain.
  val lastPage = remember(safeBookId) { mutableStateOf(cached?.lastPage ?: false) }
  // Passed to every bill row. It starts from the cached role or the default label, and the first
  // load replaces it with the role looked up for the book.
  val memberRole = remember(safeBookId) { mutableStateOf(cached?.memberRole ?: "成员") }

  // Once true, the first-load effect does nothing, so switching back to the tab or remounting with
  // a cache does not fetch again.
  val initialLoaded = remember(safeBookId) { mutableStateOf(cached?.initialLoaded ?: false) }

  // The highest page number loaded so far; it is reset to 1 by loadFirstPage and raised by
  // onSmoothPageLoaded.
  val pageNum = remember(safeBookId) { mutableIntStateOf(cached?.pageNum ?: 1) }

  // Name and portrait of the member chosen as price type; it matters only when priceType is above
  // 2.
  val priceTarget = remember(safeBookId) { mutableStateOf(cached?.priceTarget ?: SoldPriceTarget()) }

  // date picker
  val showDatePicker = remember { mutableStateOf(false) }
  // Inputs for DatePickerBoth that openDatePickerBothByField fills just before the picker is
  // shown; tmpDateTab is the active field index.
  val filterTypeValue = remember { mutableStateOf("销售日期") }
  val tmpDateFrom = remember { mutableStateOf("") }
  val tmpDateTo = remember { mutableStateOf("") }
  val tmpDateTab = remember { mutableIntStateOf(0) }

  // Height of the footer spacer: a fifth of the screen height, so an 800dp screen gets a 160dp
  // spacer.
  val screenHeight = (LocalConfiguration.current.screenHeightDp * 0.2f).dp

  // The date picker offers years from 1999 through next year.
  val currentYear = Calendar.getInstance().get(Calendar.YEAR)

  // Both header models are rebuilt only when the query params value changes, not on every
  // recomposition.
  val selectedItems = remember(param.value) { buildSelectedList(param.value) }

  val paramView = remember(param.value) { toFilterPanelParamView(param.value) }

  // derivedStateOf makes the panel recompose only when the first visible index moves between 0 and
  // a higher value, not on every scrolled pixel.
  val showToTop by remember { derivedStateOf { lazyListState.firstVisibleItemIndex > 0 } }

  // Price type 0 gets one color resource and every other type, including members, gets the other.
  val priceColor = if (param.value.priceType == 0) {
    colorResource(R.color.color_279F45)
  } else {
    colorResource(R.color.color_C40000)
  }

  // The built-in types 0 to 2 are shown in bold and member targets above 2 in normal weight.
  val textFontWeight = if (
    param.value.priceType > 2
  ) {
    FontWeight.Normal
  } else {
    FontWeight.Bold
  }

  // Loads only the first time the panel is active: resolves the book, the member role and page one.
  LaunchedEffect(active) {
    // If active turns false, the effect is cancelled; because initialLoaded is still false, the
    // load runs again on the next activation.
    if (!active || initialLoaded.value) return@LaunchedEffect
    // The book id is set first, so the later service calls in this block run with this book
    // selected.
    bookStatisticsSoldService.setCurrentBookId(safeBookId)
    syncParam(param)
    // The role lookup runs on the IO dispatcher before the list loads, so rows are drawn with the
    // right role.
    memberRole.value = withContext(Dispatchers.IO) { MemberRoleLookup(safeBookId)() }
    // NORMAL mode shows neither the loading dialog nor the refresh indicator, and it gives up
    // right away if another load is already running.
    loadFirstPage(smoothList, loading, isLoadMoreLoading, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.NORMAL)
    // This line is not reached if the load is cancelled, because loadFirstPage rethrows
    // cancellation; a cancelled first load is therefore retried.
    initialLoaded.value = true
  }

  // Runs when the panel leaves composition or the book id changes, saving scroll position and panel
  // state under the book id so a later mount for the same book resumes without reloading.
  DisposableEffect(safeBookId) {
    onDispose {
      // The index and offset saved here are what rememberLazyListState uses the next time this
      // book's panel is composed.
      soldListScrollCache[safeBookId] = lazyListState.firstVisibleItemIndex to lazyListState.firstVisibleItemScrollOffset
      // Loading, refreshing and date-picker state are left out of the snapshot, so a restored
      // panel never starts stuck in a loading state.
      soldPanelStateCache[safeBookId] = SoldPanelStateCache(
        smoothList = smoothList,
        billList = billList.value,
        summaryData = summaryData.value,
        condition = condition.value,
        param = param.value,
        showMore = showMore.value,
        lastPage = lastPage.value,
        memberRole = memberRole.value,
        initialLoaded = initialLoaded.value,
        pageNum = pageNum.intValue,
        priceTarget = priceTarget.value
      )
    }
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0)),
    contentAlignment = Alignment.TopStart
  ) {
    // Pull to refresh uses REFRESH mode. If a load is already running, loadFirstPage only turns
    // the indicator off and keeps the running load.
    Refresher(refreshing = refreshing.value, onRefresh = {
      scope.launch {
        loadFirstPage(smoothList, loading, isLoadMoreLoading, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.REFRESH)
      }
    }, modifier = Modifier.fillMaxSize()) {
      // The list asks requestSmoothPage for each later page and then calls onSmoothPageLoaded,
      // which copies everything loaded into billList and updates the page counters.
      SmoothPagedList(
        dataSource = smoothList,
        requestPage = { page -> requestSmoothPage(param, page) },
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        flingBehavior = cappedFlingBehavior,
        onPageLoaded = { page, result -> onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, page, result) },
        headerContent = {
          item {
            // Every filter callback follows the same path: change the params through editParams,
            // then reload the first page. Person, filter and price-type pickers do this later,
            // from their event callbacks.
            CashbookStatisticsSoldFilterPanel(
              view = paramView,
              isInuseDateType = param.value.dateType == DATE_TYPE_INUSE,
              selectedList = selectedItems,
              currentPriceTypeText = currentPriceTypeText(param.value, priceTarget.value),
              currentPriceTypeColor = priceColor,
              currentPriceTypeWeight = textFontWeight,
              showPriceTypeSuffix = param.value.priceType > 2,
              onDateTypeClick = { cashbookStatisticsSoldPanelOnDateTypeClick(scope, param, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage) },
              onStartInuseDateChange = { openDatePickerBothByField(param, filterTypeValue, tmpDateFrom, tmpDateTo, tmpDateTab, showDatePicker, START_DATE_FIELD) },
              onEndInuseDateChange = { openDatePickerBothByField(param, filterTypeValue, tmpDateFrom, tmpDateTo, tmpDateTab, showDatePicker, END_DATE_FIELD) },
              onStartDateChange = { openDatePickerBothByField(param, filterTypeValue, tmpDateFrom, tmpDateTo, tmpDateTab, showDatePicker, START_DATE_FIELD) },
              onEndDateChange = { openDatePickerBothByField(param, filterTypeValue, tmpDateFrom, tmpDateTo, tmpDateTab, showDatePicker, END_DATE_FIELD) },
              onSelectAllClick = { onSelectAllClick(scope, param, billList, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, lastPage) },
              onPriceTypeClick = { onPriceTypeClick(safeBookId, scope, param, priceTarget, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, currentOnNavigate) },
              onStartPricePicker = { onPriceKeyboardOpenA(keyboardController, param, scope, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage) },
              onEndPricePicker = { onPriceKeyboardOpenB(keyboardController, param, scope, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage) },
              onGetcarPersonPick = { onGetcarPersonPick(param, scope, safeBookId, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, priceTarget, currentOnNavigate) },
              onSalePersonPick = { onSalePersonPick(param, scope, safeBookId, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, priceTarget, currentOnNavigate) },
              onPayPersonPick = { onPayPersonPick(param, scope, safeBookId, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, priceTarget, currentOnNavigate) },
              onPayeePersonPick = { onPayeePersonPick(param, scope, safeBookId, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, priceTarget, currentOnNavigate) },
              onFilterClick = { cashbookStatisticsSoldPanelOnFilterClick(scope, safeBookId, param, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, callbackRecords, priceTarget, currentOnNavigate) },
              onRemoveSelectedClick = { index -> onRemoveSelectedClick(selectedItems, scope, param, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, index) },
              onClearSelectedClick = { onClearSelectedClick(scope, param, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage) }
            )
            // The heights come from the summary and the show-more flag. Person names in the card
            // are taken from the selected payer or payee filters when a user id matches.
            CashbookStatisticsSoldStatCard(
              summaryData = summaryData.value,
              showMore = showMore.value,
              payPersonsCount = param.value.payPersons.size,
              payeePersonsCount = param.value.payeePersons.size,
              leftHeight = leftContentHeight(summaryData.value, showMore.value),
              rightHeight = rightContentHeight(summaryData.value, showMore.value),
              rightNoDataText = rightNoDataText(param.value),
              resolvePayPersonName = { payPersonAmountName(param, it) },
              resolvePayeePersonName = { payeePersonAmountName(param, it) },
              onShowTip = ::showStatisticsTip,
              onToggleShowMore = { toggleFlag(showMore) }
            )
          }
        },
        footerContent = { addSpacerItem(screenHeight) },
        emptyContent = { soldListStatus(loading) },
      ) { _, bill ->
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
          // The selection toggle is drawn in the same Box as the bill row, on top of it.
          Box(modifier = Modifier.fillMaxWidth()) {
            // Tapping the row opens the vehicle details through the latest onNavigate.
            CashbookStatisticsBillItem(
              item = bill,
              status = "已售",
              memberRole = memberRole.value,
              modifier = Modifier.fillMaxWidth(),
              onTap = { openStatisticsVehicleDetails(bill) { route, data -> currentOnNavigate.value(route, data) } }
            )
            // The toggle changes only the selection and the summary; it does not reload the list.
            CashbookStatisticsToggle(
              click = bill.click,
              onTap = { onBillSelectClick(scope, billList, param, summaryData, bill) }
            )
          }
          // A thin divider under each bill row.
          HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        }
      }
    }

    // The button shows only after scrolling past the first item and only when bills exist, so an
    // empty list shows no button.
    if (showToTop && billList.value.isNotEmpty()) {
      Image(
        painter = painterResource(id = R.drawable.totop),
        contentDescription = null,
        modifier = Modifier.align(Alignment.BottomEnd)
          .padding(end = 16.dp, bottom = 80.dp)
          .size(45.dp)
          .clip(CircleShape)
          .background(colorResource(R.color.color_FFFFFF))
          .clickable { scrollSoldListToTop(scope, lazyListState) },
        contentScale = ContentScale.Fit)
    }

    // Its starting values come from openDatePickerBothByField. Confirming goes to
    // onDatePickerBothConfirm, which closes the picker first; hiding only closes it.
    if (showDatePicker.value) {
      DatePickerBoth(
        dateTypeOptions = soldDateTypeOptions,
        dateTypeConfigList = soldDateTypeConfigList,
        dateType = filterTypeValue.value,
        startYear = 1999,
        endYear = currentYear + 1,
        initialStartDate = tmpDateFrom.value,
        initialEndDate = tmpDateTo.value,
        initialActiveDateField = tmpDateTab.intValue,
        onConfirm = { result -> onDatePickerBothConfirm(scope, showDatePicker, filterTypeValue, param, smoothList, loading, isLoadMoreLoading, refreshing, pageNum, condition, summaryData, billList, lastPage, result) },
        onHide = { closeSoldPanel(showDatePicker) }
      )
    }
  }
}

// Clears the tag's filter at the given index and reloads the first page.
private fun onRemoveSelectedClick(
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
    // An index outside the tag list does nothing.
    val tag = selectedTags.getOrNull(index) ?: return
    editParams(queryParams) {
        // The match texts must equal the tag types that buildSelectedList creates. An unknown type
        // changes nothing except resetting pageIndex.
        when (tag.type) {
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
                // The sales-method tag shows saletype and the loan entries together, so removing
                // it clears both.
                it.saletype = ""
                it.loan = emptyList()
            }
        }
        // Any filter change starts again from page 1.
        it.pageIndex = 1
    }
    scope.launch {
        // DIALOG mode waits for a running load to finish instead of being dropped, so this change
        // is always applied.
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, queryParams, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
    }
}

// Clears every filter a tag can remove and reloads the first page.
private fun onClearSelectedClick(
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
    lastPage: MutableState<Boolean>
) {
    // Clears the same fields that the tags can remove. Dates, prices, price type, selectAll and
    // ignore are left as they are.
    editParams(queryParams) {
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
    scope.launch {
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, queryParams, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
    }
}

/**
 * Restarts the list from page one. It marks the load as busy, fetches page one with the conditions
 * and summary, marks selected bills, and initializes the data source with the page. On failure it
 * clears the list and summary, and in every case it clears all three busy flags.
 */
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
    // A filter change waits for a load in flight; otherwise that load wins, and a refresh request
    // still clears its indicator so it does not stay spinning.
    if (mode == LoadMode.DIALOG) {
        // The loop checks again after each wake-up, so the load goes on only once both flags are
        // false at the same moment.
        while (isLoadingState.value || isPendingState.value) snapshotFlow { isLoadingState.value || isPendingState.value }.first { !it }
    }
    // Still busy here means a NORMAL or REFRESH call arrived while another load was running; that
    // call is dropped.
    if (isLoadingState.value || isPendingState.value) {
        if (mode == LoadMode.REFRESH) isRefreshingState.value = false
        return
    }
    // No suspension happens between the check above and this assignment, so a second caller on the
    // same thread already sees the flag set.
    isLoadingState.value = true
    isRefreshingState.value = mode == LoadMode.REFRESH
    if (mode == LoadMode.DIALOG) Uni.showLoading()
    try {
        dataSource.beginFirstPage()
        pageNumState.intValue = 1
        // The returned params are used below for the selection marks, so page one is marked with
        // the pageIndex-1 query that was just stored.
        val params = editParams(queryParamState) { it.pageIndex = 1 }
        val res = withContext(Dispatchers.IO) {
            // Only the page number and size are passed; the filters come from the query stored in
            // the service.
            bookStatisticsSoldService.getSoldStatList(pageNumState.intValue, PAGE_SIZE)
        }
        conditionState.value = res.condition
        // Missing or blank summary fields get their zero-value defaults in toSummaryData.
        summaryState.value = res.data.toSummaryData()
        val pageList = applyBillSelectedState(queryParamState, res.list, params)
        billsState.value = pageList
        val currentItems = billsState.value
        // The total is never smaller than what is shown: a server total of 0 with 5 items becomes
        // 5.
        val total = res.total.coerceAtLeast(currentItems.size)
        // A page size of zero or less from the server falls back to 20.
        val pageSize = res.pageSize.takeIf { it > 0 } ?: PAGE_SIZE
        // The load counts as the last page if the server says so or if fewer than 20 items came
        // back; 12 items means no more pages.
        val lastPage = res.lastPage || currentItems.size < PAGE_SIZE

        dataSource.initialize(
            SmoothPagedListPage(
                currentItems,
                total,
                res.totalPage,
                pageSize,
                lastPage,
            ),
        )

        isLastPageState.value = lastPage
        // Reloads the params from the service after the fetch, so the Compose state matches what
        // the service now holds.
        syncParam(queryParamState)
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
    } catch (e: Exception) {
        // Cancellation still hides the dialog and is then rethrown, so the caller's coroutine ends
        // normally; the finally block still clears the flags.
        if (e is CancellationException) {
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
            throw e
        }
        // Any other failure leaves an empty list, a default summary and lastPage false, and no
        // error is shown.
        billsState.value = emptyList()
        dataSource.restoreCached(emptyList())
        summaryState.value = SoldComponentsStatStatisticsSummaryData()
        isLastPageState.value = false
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
    } finally {
        // All three flags are cleared even when the load returned early, which is how a waiting
        // dialog load is released.
        isLoadingState.value = false
        isRefreshingState.value = false
        isPendingState.value = false
    }
}

/**
 * Fetches any page after the first with the query stored in the service, and marks selections from
 * the current Compose params.
 */
suspend fun requestSmoothPage(queryParamState: MutableState<SoldStatQueryParams>, page: Int): SmoothPagedListPage<Bill> {
    val res = withContext(Dispatchers.IO) {
        bookStatisticsSoldService.getSoldStatList(page, PAGE_SIZE)
    }
    val pageList = applyBillSelectedState(queryParamState, res.list)
    // The total covers at least every item of the earlier pages plus this one.
    val loadedBefore = (page - 1) * PAGE_SIZE
    // Example: page 3 with 7 items and a server total of 0 gives 2 × 20 + 7 = 47.
    return SmoothPagedListPage(
        pageList,
        res.total.coerceAtLeast(loadedBefore + pageList.size),
        res.totalPage,
        res.pageSize.takeIf { it > 0 } ?: PAGE_SIZE,
        res.lastPage || pageList.size < PAGE_SIZE,
    )
}

/**
 * Called by SmoothPagedList after each page arrives. The list shown to the header and the
 * selection handlers becomes everything the data source holds.
 */
fun onSmoothPageLoaded(
    dataSource: SmoothPagedListDataSource<Bill>,
    billsState: MutableState<List<Bill>>,
    pageNumState: MutableIntState,
    isLastPageState: MutableState<Boolean>,
    pageNum: Int,
    page: SmoothPagedListPage<Bill>,
) {
    billsState.value = dataSource.loadedItems()
    // The page number only grows: a late arrival of page 2 after page 3 leaves it at 3.
    pageNumState.intValue = maxOf(pageNumState.intValue, pageNum)
    isLastPageState.value = page.lastPage
}

/**
 * The single way this file changes the query. The block runs on the service's params, and the
 * result is copied into the Compose state, so the service and the UI agree.
 */
private fun editParams(
    queryParams: MutableState<SoldStatQueryParams>,
    block: (SoldStatQueryParams) -> Unit
): SoldStatQueryParams {
    queryParams.value = bookStatisticsSoldService.updateSoldStatParams(block)
    return queryParams.value
}

/**
 * Copies the service's current params into the Compose state without changing them.
 */
private fun syncParam(queryParams: MutableState<SoldStatQueryParams>): SoldStatQueryParams {
    queryParams.value = bookStatisticsSoldService.getSoldStatParams()
    return queryParams.value
}

// With selectAll the ignore list holds the deselected bills, otherwise the selected ones.
private fun applyBillSelectedState(
    queryParams: MutableState<SoldStatQueryParams>,
    list: List<Bill>,
    params: SoldStatQueryParams = queryParams.value
): List<Bill> {
    // Example: with selectAll true and ignore [7], bill 7 is unmarked and every other bill is
    // marked. The bills are changed in place and the same objects are returned.
    val ignored = params.ignore.toSet()
    return list.map { bill ->
        bill.click = if (params.selectAll) bill.billId !in ignored else bill.billId in ignored
        bill
    }
}

/**
 * Fetches only the summary, so a selection change updates the totals without reloading the list.
 */
private suspend fun refreshSummaryOnly(summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>) {
    val raw = withContext(Dispatchers.IO) { bookStatisticsSoldService.getSoldStatStatisticsData() }
    summaryData.value = raw.toSummaryData()
}

// One-shot callback: re-registering a key drops its earlier listener; when it fires, the latest
// params and price target are kept in the panel cache.
private fun registerCallback(
    callbacks: MutableMap<String, Pair<String, String>>,
    bookId: Long,
    priceTarget: MutableState<SoldPriceTarget>,
    key: String,
    name: String,
    callback: (Any?) -> Unit
): String {
    // A second open of the same picker detaches the first listener, so only the latest request can
    // deliver a result.
    callbacks[key]?.let { (previousEvent, previousListener) -> EventUtil.off(previousEvent, previousListener) }
    // The timestamp makes each event name new, so an old page cannot fire into a newer
    // registration.
    val eventName = "statistics_sold_" + name + "_" + System.currentTimeMillis()
    // Declared before the handler so the handler reads the real id when it fires, not the empty
    // starting value.
    var listenerId = ""
    listenerId = EventUtil.on(eventName) { value ->
        callback(value)
        // Runs after the caller's callback, so the cache stores the params as that callback
        // changed them.
        soldPanelStateCache[bookId] = (soldPanelStateCache[bookId] ?: SoldPanelStateCache()).copy(
            param = bookStatisticsSoldService.getSoldStatParams(),
            priceTarget = priceTarget.value,
        )
        // Detaches itself after the first delivery; a second fire of the same event does nothing.
        EventUtil.off(eventName, listenerId)
        // The record is removed only if it still belongs to this event; a newer registration under
        // the same key keeps its own record.
        if (callbacks[key]?.first == eventName) {
            callbacks.remove(key)
        }
    }
    callbacks[key] = eventName to listenerId
    // The event name goes to the opened page as both "event" and "callbackId".
    return eventName
}

// Loads the selectable persons, registers a callback for the picked result and opens the
// multi-contact page; a changed selection reloads the list.
private fun openPersonPicker(
    scope: CoroutineScope,
    bookId: Long,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    queryParams: MutableState<SoldStatQueryParams>,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: MutableMap<String, Pair<String, String>>,
    priceTarget: MutableState<SoldPriceTarget>,
    onNavigate: State<(String, Map<String, Any?>?) -> Unit>,
    title: String,
    key: String,
    currentList: List<PersonFilterRef>,
    loader: suspend () -> List<PersonFilterRef>,
    onPicked: (List<PersonFilterRef>) -> Unit
) {
    scope.launch {
        // The loading dialog covers the person fetch and is hidden on both success and failure.
        Uni.showLoading()
        try {
            val list = withContext(Dispatchers.IO) { loader() }
            // Registered only after the list loads, so a failed fetch leaves no listener behind.
            val callbackId = registerCallback(callbacks, bookId, priceTarget, key, key) { value ->
                val picked = value.toPersonFilterRefList()
                // The result is compared with the selection as it was when the picker opened; an
                // unchanged result neither edits the params nor reloads.
                if (picked != currentList) {
                    onPicked(picked)
                    scope.launch {
                        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, queryParams, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
                    }
                }
            }
            Uni.hideLoading()
            onNavigate.value(
                MUTI_CONTACT_ROUTE,
                mapOf(
                    "title" to title,
                    "itemList" to list.map { it.toMapValue() },
                    "curList" to currentList.map { it.toMapValue() },
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "bookId" to bookId
                )
            )
        } catch (e: Exception) {
            // Any failure, in the fetch or in navigation, only hides the dialog; no message is
            // shown.
            Uni.hideLoading()
        }
    }
}

/**
 * 筛选按钮点击：加载筛选选项后打开筛选页，回调中更新查询参数，参数有变化时重新加载列表。
 */
internal fun cashbookStatisticsSoldPanelOnFilterClick(
    scope: CoroutineScope,
    cacheBookId: Long,
    paramState: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<SoldStatCondition>,
    summaryDataState: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    priceTargetState: MutableState<SoldPriceTarget>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The keyboard is hidden before the filter options load.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The filter options and the co-owner list are fetched one after the other on IO; if
            // either fails, the filter page does not open.
            val payload = withContext(kotlinx.coroutines.Dispatchers.IO) {
                bookStatisticsSoldService.getDelFilters()
            }
            val hechePersonList = withContext(kotlinx.coroutines.Dispatchers.IO) {
                fetchHechePersonList()
            }
            val conditionCallback = registerCallback(callbackRecords, cacheBookId, priceTargetState, "filter", "filter") { data ->
                val dataMap = data.asMap() ?: emptyMap()
                // Taken as a copy so the comparison still sees the old values even if the update
                // changes the same object in place.
                val beforeParams = paramState.value.copy()
                val afterParams = editParams(paramState) {
                    it.filters = dataMap["filters"].asStringList()
                    it.getcarChannels = dataMap["getcarChannels"].asStringList()
                    it.carLabels = dataMap["carLabels"].asStringList()
                    it.carports = dataMap["carports"].asStringList()
                    it.payAccounts = dataMap["payAccounts"].asStringList()
                    it.customerSources = dataMap["customerSources"].asStringList()
                    it.saletype = dataMap["saletype"].asString()
                    it.loan = dataMap["loan"].asStringList()
                    it.churus = dataMap["churus"].asStringList()
                    it.reports = dataMap["reports"].asStringList()
                    it.profits = dataMap["profits"].asStringList()
                    it.items = dataMap["items"].asStringList()
                    it.links = dataMap["links"].toLinkBookFilterRefList()
                    it.kaipiaos = dataMap["kaipiaos"].asStringList()
                    it.hechePersons = dataMap["hechePersons"].toPersonFilterRefList()
                    // A brand without a carBrandId counts as no brand and is stored as an empty
                    // BrandFilterInfo.
                    it.brandInfo = dataMap["brand"].toBrandFilterInfo()?.takeIf { info -> info.carBrandId.isNotBlank() } ?: BrandFilterInfo()
                    it.pageIndex = 1
                }
                // A result identical to the old query does not reload.
                if (afterParams != beforeParams) {
                    scope.launch {
                        loadFirstPage(smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, paramState, conditionState, summaryDataState, billListState, lastPageState, LoadMode.DIALOG)
                    }
                }
            }
            // The payload uses the conditions and params as they are at this moment; changes made
            // after this are not sent to the page.
            val paramsNow = paramState.value
            val conditionNow = conditionState.value
            Uni.hideLoading()
            // Keys ending in 2 carry the option lists from getDelFilters, and the plain keys carry
            // the current choices and conditions. carType is the most common car type among the
            // loaded bills.
            latestOnNavigate.value(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to payload["carport"].asStringList(),
                    "carLabelList2" to payload["carLabel"].asStringList(),
                    "payAccountList2" to payload["payAccounts"].asStringList(),
                    "customerSourcesList2" to payload["customerSource"].asStringList(),
                    "getcarChannelList2" to payload["getcarChannel"].asStringList(),
                    "carportList" to conditionNow.carport,
                    "filterList" to conditionNow.filter,
                    "getcarChannelList" to conditionNow.getcarChannel,
                    "carLabelList" to conditionNow.carLabel,
                    "loanList" to conditionNow.loan,
                    "carports" to paramsNow.carports,
                    "filters" to paramsNow.filters,
                    "getcarChannels" to paramsNow.getcarChannels,
                    "customerSources" to paramsNow.customerSources,
                    "carLabels" to paramsNow.carLabels,
                    "links" to paramsNow.links.map { it.toMapValue() },
                    "kaipiaos" to paramsNow.kaipiaos,
                    "hechePersons" to paramsNow.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersonList.map { mapOf("name" to it.name, "userId" to it.userId, "portrait" to "") },
                    "payAccounts" to paramsNow.payAccounts,
                    "saletype" to paramsNow.saletype,
                    "churus" to paramsNow.churus,
                    "reports" to paramsNow.reports,
                    "profits" to paramsNow.profits,
                    "loan" to paramsNow.loan,
                    "brand" to paramsNow.brandInfo.toMapValue(),
                    "items" to paramsNow.items,
                    "showItems" to "sold",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showProfits" to true,
                    "showHechePersons" to true,
                    "event" to conditionCallback,
                    "callbackId" to conditionCallback,
                    "carType" to resolveCarType(billListState.value),
                    "bookId" to cacheBookId,
                ),
            )
        } catch (_: Exception) {
            Uni.hideLoading()
        }
    }
}

/**
 * 日期类型切换：更新 dateType 并重置页码，类型有变化时重新加载列表。
 */
fun cashbookStatisticsSoldPanelOnDateTypeClick(
    scope: CoroutineScope,
    paramState: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<SoldStatCondition>,
    summaryDataState: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
) {
    // Choosing the date type already in use changes nothing and does not reload.
    Uni.showActionSheet(
        soldDateTypeOptions,
        title = "选择日期类型",
        success = { res ->
            val selected = soldDateTypeOptions.getOrNull(res.tapIndex)
            if (selected != null && selected != paramState.value.dateType) {
                // Only the type changes here; the stored dates stay as they are.
                editParams(paramState) {
                    it.dateType = selected
                    it.pageIndex = 1
                }
                scope.launch {
                    loadFirstPage(smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, paramState, conditionState, summaryDataState, billListState, lastPageState, LoadMode.DIALOG)
                }
            }
        },
    )
}

/**
 * Asks for a new lower or upper price bound. It uses the custom keyboard when a controller is
 * given and an editable modal otherwise; both paths pass the text to commitPrice.
 */
private fun openPriceKeyboard(
    customKeyboard: KeyboardCustomController?,
    queryParams: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    isMin: Boolean
) {
    // The tip starts with the name of the price type: 0 and 2 have their own prefixes, and type 1
    // and member types share the profit prefix.
    val tipPrefix = keyboardTipPrefix(queryParams.value)
    val tip = tipPrefix + if (isMin) "最小值" else "最大值"
    // The input starts with the bound that is currently stored.
    val defaultValue = if (isMin) queryParams.value.startPrice else queryParams.value.endPrice
    
    if (customKeyboard != null) {
        customKeyboard.open(KeyboardCustomOptions(
            type = KeyboardCustomPanelType.NUMX,
            inputType = KeyboardCustomInputType.DIGIT,
            title = tip,
            defaultValue = defaultValue,
            placeholder = "请输入金额",
            maxlength = 10,
            cancelText = tip,
            valueColor = Color(0xFFC40000),
            unit = "元",
            onConfirm = { newPrice ->
                commitPrice(
                    scope,
                    queryParams,
                    smoothList,
                    loading, loadingMore, refreshing,
                    pageNum,
                    condition,
                    summaryData,
                    billList,
                    lastPage,
                    isMin,
                    newPrice
                )
            }
        ))
    } else {
        // Fallback without the custom keyboard: only a confirmed modal commits, and cancelling
        // leaves the bound as it was.
        Uni.showModal(
            title = tip,
            content = defaultValue,
            editable = true,
            maxLength = 10,
            placeholderText = "请输入金额"
        ) { result ->
            if (result.confirm) {
                commitPrice(
                    scope,
                    queryParams,
                    smoothList,
                    loading, loadingMore, refreshing,
                    pageNum,
                    condition,
                    summaryData,
                    billList,
                    lastPage,
                    isMin,
                    result.content
                )
            }
        }
    }
}

/**
 * Switches between select-all and normal mode. It marks the loaded bills at once for instant
 * feedback, stores the new mode with an empty ignore list and reloads page one.
 */
private fun onSelectAllClick(
    scope: CoroutineScope,
    queryParams: MutableState<SoldStatQueryParams>,
    billList: MutableState<List<Bill>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    lastPage: MutableState<Boolean>
) {
    val selectAll = queryParams.value.selectAll
    val ignore = ArrayList<Long>()
    val newList = billList.value.map { bill ->
        bill.click = !selectAll
        // The branch tests the mode before the toggle. Going into select-all or leaving it, every
        // bill ends with the same mark, so ignore stays empty.
        if (!selectAll) {
            if (!bill.click) {
                ignore.add(bill.billId)
            }
        } else {
            if (bill.click) {
                ignore.add(bill.billId)
            }
        }
        bill
    }
    // The new marks show before the reload; the reload then marks the rows again from the stored
    // params.
    billList.value = newList
    editParams(queryParams) {
        it.selectAll = !selectAll
        it.ignore = ignore
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(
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
 * Toggles one bill. The ignore list is updated for the current mode and only the summary is
 * refetched; the list is not reloaded.
 */
private fun onBillSelectClick(
    scope: CoroutineScope,
    billList: MutableState<List<Bill>>,
    queryParams: MutableState<SoldStatQueryParams>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    bill: Bill
) {
    // The bill is changed in place, so a new list copy is assigned to make the state change
    // visible.
    bill.click = !bill.click
    billList.value = billList.value.toList()
    
    val ignore = queryParams.value.ignore.toMutableList()
    val existIndex = bill.billId
    val existBill = ignore.contains(existIndex)
    
    // In select-all mode ignore lists the deselected bills, otherwise the selected ones
    if (queryParams.value.selectAll) {
        if (!bill.click && !existBill) {
            ignore.add(existIndex)
        } else if (bill.click) {
            ignore.remove(existIndex)
        }
    } else {
        if (bill.click && !existBill) {
            ignore.add(existIndex)
        } else if (!bill.click) {
            ignore.remove(existIndex)
        }
    }
    // Only ignore changes; pageIndex stays as it was because the list is not reloaded.
    editParams(queryParams) {
        it.ignore = ignore
    }
    scope.launch {
        refreshSummaryOnly(summaryData)
    }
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
    // A stored type outside the three options is shown as the sale date.
    val dateType = resolvePickerDateType(queryParams.value)
    val now = LocalDate.now()
    // Defaults when nothing valid is stored: for the in-use type, the first and last day of this
    // month; for the other types, today for both ends.
    val defaultStartDate = if (dateType == "上牌日期") now.withDayOfMonth(1).format(dateFormatter) else now.format(dateFormatter)
    val defaultEndDate = if (dateType == "上牌日期") now.withDayOfMonth(now.lengthOfMonth()).format(dateFormatter) else now.format(dateFormatter)

    pickerDateType.value = dateType

    // The stored text is normalized first; a blank or unparseable value, including the dashed
    // placeholder, falls back to the default.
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
    // Setting this flag is what makes the panel compose DatePickerBoth with the values set above.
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
    // The picker closes first, so it also closes when the unchanged check below returns early.
    showDatePickerBothDialog.value = false

    // A blank type from the picker keeps the type the picker was opened with.
    val selectedDateType = selection.dateType.ifBlank { pickerDateType.value }
    if (selectedDateType == "上牌日期") {
        // The in-use type stores only year and month, so the picker dates are cut to that form
        // before comparing.
        val nextStart = selection.startDate.toYearMonthText()
        val nextEnd = selection.endDate.toYearMonthText()
        // The same type with the same range changes nothing and does not reload.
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
        // The other types store the picker's dates as they were returned, and only the range of
        // the chosen type changes.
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
    callbacks: MutableMap<String, Pair<String, String>>,
    onOpenNewPage: State<(String, Map<String, Any?>?) -> Unit>
) {
    // Registered before navigating, so the selector page has an event to return on.
    val callbackId = registerCallback(callbacks, bookId, priceTypeTarget, "price_type", "price_type") { params ->
        val paramsMap = params.asMap().orEmpty()
        val selectedId = paramsMap["userId"].asLong()
        val selectedName = paramsMap["name"].asString()
        val selectedPortrait = paramsMap["portrait"].asString()
        // Ids 1..3 select the built-in price types 0..2; larger ids select a member.
        val selectedPriceType = when {
            selectedId == 1L -> 0
            selectedId == 2L -> 1
            selectedId == 3L -> 2
            // Any other positive id becomes the price type itself, so id 42 gives priceType 42. A
            // missing or non-positive id keeps the current type and returns below.
            selectedId > 0L -> selectedId.toInt()
            else -> queryParams.value.priceType
        }
        // Choosing the current type again changes nothing and does not reload.
        if (selectedPriceType == queryParams.value.priceType) {
            return@registerCallback
        }

        // A member target keeps its name for the header, falling back to the same member label
        // that currentPriceTypeText uses when the name is blank.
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
    // Trims the text, removes commas and drops a trailing unit character, so the input "1,200.5元"
    // becomes "1200.5".
    val nextValue = normalizePriceInput(raw)
    // A blank value passes and clears that bound. Anything else must be an optional minus and
    // digits with at most two decimals.
    if (!isValidPriceInput(nextValue)) {
        Uni.showToast("请输入正确金额")
        return
    }

    var start = if (isStart) nextValue else queryParams.value.startPrice
    var end = if (isStart) queryParams.value.endPrice else nextValue

    val startNum = start.toDoubleOrNull()
    val endNum = end.toDoubleOrNull()
    // Reversed bounds are swapped: start "500" with end "300" are stored as 300 and 500. If either
    // bound is blank, nothing is swapped.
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
 * Opens the price input for the lower bound; the renamed states are passed on in
 * openPriceKeyboard's parameter order.
 */
private fun onPriceKeyboardOpenA(
    controller: KeyboardCustomController?,
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    listSource: SmoothPagedListDataSource<Bill>,
    priceStateA: MutableState<Boolean>,
    priceStateB: MutableState<Boolean>,
    priceStateC: MutableState<Boolean>,
    indexState: MutableIntState,
    priceStateD: MutableState<SoldStatCondition>,
    priceStateE: MutableState<SoldComponentsStatStatisticsSummaryData>,
    priceStateF: MutableState<List<Bill>>,
    priceStateG: MutableState<Boolean>
) {
    openPriceKeyboard(
        controller, paramsState, scope, listSource,
        priceStateA, priceStateB, priceStateC, indexState, priceStateD, priceStateE, priceStateF, priceStateG,
        true
    )
}

/**
 * Opens the price input for the upper bound, with the same state order as the lower-bound handler.
 */
private fun onPriceKeyboardOpenB(
    controller: KeyboardCustomController?,
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    listSource: SmoothPagedListDataSource<Bill>,
    priceStateA: MutableState<Boolean>,
    priceStateB: MutableState<Boolean>,
    priceStateC: MutableState<Boolean>,
    indexState: MutableIntState,
    priceStateD: MutableState<SoldStatCondition>,
    priceStateE: MutableState<SoldComponentsStatStatisticsSummaryData>,
    priceStateF: MutableState<List<Bill>>,
    priceStateG: MutableState<Boolean>
) {
    openPriceKeyboard(
        controller, paramsState, scope, listSource,
        priceStateA, priceStateB, priceStateC, indexState, priceStateD, priceStateE, priceStateF, priceStateG,
        false
    )
}

/**
 * personId is passed to openPersonPicker as the book id. The key "getcar" means a second tap
 * replaces the earlier pending listener.
 */
private fun onGetcarPersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<Boolean>,
    stateC: MutableState<Boolean>,
    indexState: MutableIntState,
    stateD: MutableState<SoldStatCondition>,
    stateE: MutableState<SoldComponentsStatStatisticsSummaryData>,
    stateF: MutableState<List<Bill>>,
    stateG: MutableState<Boolean>,
    extras: MutableMap<String, Pair<String, String>>,
    stateH: MutableState<SoldPriceTarget>,
    stateI: State<(String, Map<String, Any?>?) -> Unit>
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
        "选择收车人",
        "getcar",
        paramsState.value.getcarPersons,
        ::loadGetcarPersons
    ) {
        // Runs only when the picked list differs from the one shown when the picker opened; the
        // reload follows in openPersonPicker.
        onGetcarPersonsPicked(paramsState, it)
    }
}

private fun onGetcarPersonsPicked(
    paramsState: MutableState<SoldStatQueryParams>,
    list: List<PersonFilterRef>
) {
    // Goes through editParams, so the service and the panel both get the new list and pageIndex 1.
    editParams(paramsState) { params ->
        applyGetcarPersons(
            list = list,
            params = params,
        )
    }
}

private fun applyGetcarPersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    params.getcarPersons = list
    params.pageIndex = 1
}

/**
 * Same flow as the other person pickers, with its own key "sale", so a pending sale pick does not
 * replace a pending pick of another kind.
 */
private fun onSalePersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<Boolean>,
    stateC: MutableState<Boolean>,
    indexState: MutableIntState,
    stateD: MutableState<SoldStatCondition>,
    stateE: MutableState<SoldComponentsStatStatisticsSummaryData>,
    stateF: MutableState<List<Bill>>,
    stateG: MutableState<Boolean>,
    extras: MutableMap<String, Pair<String, String>>,
    stateH: MutableState<SoldPriceTarget>,
    stateI: State<(String, Map<String, Any?>?) -> Unit>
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
        paramsState.value.salePersons,
        ::loadSalePersons
    ) {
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
    params.salePersons = list
    params.pageIndex = 1
}

/**
 * Choosing payers also clears the payees, through applyPayPersons.
 */
private fun onPayPersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<Boolean>,
    stateC: MutableState<Boolean>,
    indexState: MutableIntState,
    stateD: MutableState<SoldStatCondition>,
    stateE: MutableState<SoldComponentsStatStatisticsSummaryData>,
    stateF: MutableState<List<Bill>>,
    stateG: MutableState<Boolean>,
    extras: MutableMap<String, Pair<String, String>>,
    stateH: MutableState<SoldPriceTarget>,
    stateI: State<(String, Map<String, Any?>?) -> Unit>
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
        paramsState.value.payPersons,
        ::loadPayPersons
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

/**
 * Choosing payees also clears the payers, through applyPayeePersons.
 */
private fun onPayeePersonPick(
    paramsState: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    personId: Long,
    listSource: SmoothPagedListDataSource<Bill>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<Boolean>,
    stateC: MutableState<Boolean>,
    indexState: MutableIntState,
    stateD: MutableState<SoldStatCondition>,
    stateE: MutableState<SoldComponentsStatStatisticsSummaryData>,
    stateF: MutableState<List<Bill>>,
    stateG: MutableState<Boolean>,
    extras: MutableMap<String, Pair<String, String>>,
    stateH: MutableState<SoldPriceTarget>,
    stateI: State<(String, Map<String, Any?>?) -> Unit>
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
        paramsState.value.payeePersons,
        ::loadPayeePersons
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

private fun applyPayeePersons(
    list: List<PersonFilterRef>,
    params: SoldStatQueryParams,
) {
    // Clearing the payers keeps the exclusive rule that rightNoDataText and the stat card's person
    // counts rely on.
    params.payeePersons = list
    params.payPersons = emptyList()
    params.pageIndex = 1
}

/**
 * Used by the stat card to show a payer row under the name from the current payer filter.
 */
private fun payPersonAmountName(
    paramsState: MutableState<SoldStatQueryParams>,
    it: StatisticsAmountItem
): String {
    return resolvePersonAmountName(it, paramsState.value.payPersons)
}

private fun payeePersonAmountName(
    paramsState: MutableState<SoldStatQueryParams>,
    it: StatisticsAmountItem
): String {
    return resolvePersonAmountName(it, paramsState.value.payeePersons)
}

private fun showStatisticsTip() {
    // Fires the tip event with an empty payload and does nothing else.
    EventUtil.fire(
        "statistics-showTip",
        emptyMap<String, Any?>()
    )
}

private fun toggleFlag(state: MutableState<Boolean>) {
    state.value = !state.value
}

// Placeholder for an empty list: loading indicator while loading, empty state otherwise.
@Composable
private fun LazyItemScope.soldListStatus(state: MutableState<Boolean>) {
    // The flag is the loading state that loadFirstPage sets, so an empty list during page one
    // shows the spinner.
    if (state.value) {
        SoldLoadingState()
    } else {
        SoldEmptyState()
    }
}

private fun soldItemKey(it: Bill): Any {
    return "statistics_sold_bill"
}

/**
 * Footer item that gives the list room at the bottom.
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
    scope.launch {
        // Launched in the panel's scope so the scroll can run as a suspending call from a click
        // handler.
        scrollToTop(listState)
    }
}

/**
 * 功能：隐藏统计底部弹出面板。
 */
internal fun closeSoldPanel(visible: MutableState<Boolean>) {
    // In this panel it hides DatePickerBoth.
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
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
) {
    // No bookId is given, so the panel uses the current book from bookService.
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
        // The GIF is stretched to fill a fixed 90 by 60 dp box.
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier.padding(top = 100.dp, bottom = 60.dp).size(width = 90.dp, height = 60.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}


/**
 * Size and padding of the empty-list image.
 */
private val SoldEmptyIconTopPadding = 55.dp
private val SoldEmptyIconBottomPadding = 60.dp
private val SoldEmptyIconWidth = 150.dp
private val SoldEmptyIconHeight = 75.dp

/**
 * Heights for the stat card columns: the expanded height is shared by both columns, the minimum is
 * for an empty summary, and the content height for a normal summary.
 */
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
        // A single image fitted into a fixed 150 by 75 dp box.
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

/**
 * Blank dates become dashed placeholders and dashes become slashes for display; a stored date with
 * dashes shows with slashes instead.
 */
private fun toFilterPanelParamView(params: SoldStatQueryParams): SoldFilterPanelParamView {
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
    // Anything outside the three options counts as the sale date.
    return if (params.dateType in soldDateTypeOptions) params.dateType else "销售日期"
}

private fun currentPriceTypeText(params: SoldStatQueryParams, priceTarget: SoldPriceTarget): String {
    // Member types show the chosen member's name, or the member label with the type number when
    // the name is blank.
    return when (params.priceType) {
        0 -> "车辆成本"
        1 -> "车辆利润"
        2 -> "销售价"
        else -> priceTarget.name.ifBlank { "成员${params.priceType}" }
    }
}

private fun keyboardTipPrefix(params: SoldStatQueryParams): String {
    // Type 1 and every member type share the profit prefix.
    return when (params.priceType) {
        0 -> "成本"
        2 -> "销售价"
        else -> "利润"
    }
}

/**
 * The order of the tags here is the order shown, and the index that onRemoveSelectedClick receives
 * points into this list. Each tag type must match a case in onRemoveSelectedClick.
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
    // Sales method is one tag listing saletype followed by the loan entries.
    if (param.saletype.isNotBlank()) result.add(SoldSelectedTagItem("销售方式", listOf(param.saletype) + param.loan))
    if (param.brandInfo.carBrandId.isNotBlank()) {
        // Shows brand and series joined by a space; with a blank series the trim leaves just the
        // brand.
        result.add(SoldSelectedTagItem("车辆品牌", listOf((param.brandInfo.brand + " " + param.brandInfo.series).trim())))
    }
    return result
}

/**
 * Expanded always uses the tall height. Otherwise a summary with no co-owner rows gets the minimum
 * height, and any other summary gets the content height.
 */
private fun leftContentHeight(data: SoldComponentsStatStatisticsSummaryData, expanded: Boolean): Dp {
    if (expanded) {
        return SoldLeftPanelExpandedHeight
    }
    if (data.heches.isEmpty()) {
        return SoldEmptyMinHeight
    }
    return SoldPanelContentHeight
}

/**
 * Like the left column, but it also uses the minimum height when both line lists are empty.
 */
private fun rightContentHeight(data: SoldComponentsStatStatisticsSummaryData, expanded: Boolean): Dp {
    if (expanded) {
        return SoldLeftPanelExpandedHeight
    }
    if (data.heches.isEmpty()) {
        return SoldEmptyMinHeight
    }
    if (data.list.isEmpty() && data.list2.isEmpty()) {
        return SoldEmptyMinHeight
    }
    return SoldPanelContentHeight
}

private fun rightNoDataText(params: SoldStatQueryParams): String {
    val hasPay = params.payPersons.isNotEmpty()
    val hasPayee = params.payeePersons.isNotEmpty()
    // The payer text is checked first, although apply-pay and apply-payee keep at most one of the
    // two filters set.
    return when {
        hasPay -> "暂无付款项目"
        hasPayee -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun resolvePersonAmountName(item: StatisticsAmountItem, selectedList: List<PersonFilterRef>): String {
    // A row with user id 0 keeps the name the server sent.
    if (item.userId == 0L) {
        return item.name
    }
    // Otherwise a matching selected person's name wins, and the server name is used when no one
    // matches.
    return selectedList.firstOrNull { it.userId == item.userId }?.name ?: item.name
}

// Picks the car type that occurs most often among the bills, defaulting to private cars
private fun resolveCarType(bills: List<Bill>): String {
    var privateCount = 0
    var truckCount = 0
    var motoCount = 0
    bills.forEach {
        // Every type other than truck or motorcycle, blank ones included, counts as a private car.
        when (it.carType) {
            "卡车货车" -> truckCount++
            "摩托车" -> motoCount++
            else -> privateCount++
        }
    }
    // A truck needs more bills than private cars and at least as many as motorcycles; a motorcycle
    // must beat both. Example: 3 trucks and 3 private cars give private, 4 trucks, 4 motorcycles
    // and 2 private cars give truck, and an empty list gives private.
    return when {
        truckCount > privateCount && truckCount >= motoCount -> "卡车货车"
        motoCount > privateCount && motoCount > truckCount -> "摩托车"
        else -> "私家车"
    }
}

private fun resolveDateTextForPicker(sourceDateText: String, isEndDate: Boolean, fallbackDateText: String): String {
    val actual = normalizeDateTextForPicker(sourceDateText, isEndDate)
    // Uses the stored date when it parses, otherwise the fallback.
    if (actual.isNotBlank()) {
        return actual
    }
    return fallbackDateText
}

// Normalizes "yyyy/MM[/dd]" or "yyyy-MM[-dd]" to "yyyy-MM-dd"; a missing day becomes the first day,
// or the last day of the month for an end date. Returns "" when the text can't be parsed.
private fun normalizeDateTextForPicker(sourceDateText: String, isEndDate: Boolean): String {
    val source = sourceDateText.trim()
    // The dashed display placeholders are rejected here, so they are never parsed as a date.
    if (source.isBlank() || source.contains("----")) {
        return ""
    }
    val parts = source.replace("/", "-").split("-")
    if (parts.size < 2) {
        return ""
    }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val rawMonth = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    // An out-of-range month is clamped rather than rejected, so month 13 becomes 12 and month 0
    // becomes 1.
    val month = rawMonth.coerceIn(1, 12)
    val lastDay = YearMonth.of(year, month).lengthOfMonth()
    // The day is clamped to the month's length, so day 31 in a 30-day month becomes 30. A missing
    // or non-numeric day becomes the last day for an end date and 1 for a start date.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, lastDay)
        ?: if (isEndDate) lastDay else 1
    return "%04d-%02d-%02d".format(year, month, day)
}

private fun toDatePlaceholder(value: String): String {
    // A blank value gives the full-date placeholder; otherwise dashes are replaced with slashes.
    return value.trim().ifBlank { null }?.replace("-", "/") ?: "----/--/--"
}

private fun toYearMonthPlaceholder(value: String): String {
    // Same as the full-date placeholder but with year and month only.
    return value.trim().ifBlank { null }?.replace("-", "/") ?: "----/--"
}

private fun String.toYearMonthText(): String {
  val normalized = normalizeDateTextForPicker(this, false)
  // Normalizes to a full date and keeps the first seven characters, the year and month part; text
  // that cannot be parsed becomes an empty string.
  return normalized.takeIf { it.length >= 7 }?.substring(0, 7)
    ?: normalized
}

private fun normalizePriceInput(value: String): String {
  return value.trim().replace(",", "").removeSuffix("元")
}

private fun isValidPriceInput(value: String): Boolean {
  // A blank value is valid and means the bound is removed.
  if (value.isBlank()) return true
  return value.matches(Regex("""-?\d+(\.\d{0,2})?"""))
}

/**
 * Every money, count and percentage field falls back to a zero value with its unit when it is
 * missing, null or blank. remainEarnings and paidServiceCharge fall back to an empty string
 * instead.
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

private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
  // Accepts a Kotlin list or a JSONArray and drops elements that cannot be read as a map; any
  // other value gives an empty list.
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsAmountItemOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
  if (this is StatisticsAmountItem) return this
  // An element that is neither an item nor a map is dropped by the caller's mapNotNull.
  val map = asMap() ?: return null
  return StatisticsAmountItem(
    userId = map["userId"].asLong(),
    name = map["name"].asString(),
    value = map["value"].asString()
  )
}

private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
  // Same list handling as the amount items, for the summary's line lists.
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsLineItemOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
  if (this is StatisticsLineItem) return this
  val map = asMap() ?: return null
  // Fields that are missing become empty strings, so a partial map still gives a row.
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
  // Same list handling, for the co-owner rows.
  return when (this) {
    is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsHecheItemOrNull() }
    else -> emptyList()
  }
}

private fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
  if (this is StatisticsHecheItem) return this
  val map = asMap() ?: return null
  // A missing userId becomes 0 and a missing show flag becomes false.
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
  return when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
  }
}

internal fun Any?.asString(defaultValue: String = ""): String {
  // Blank strings are returned as they are, which is why toSummaryData adds its own ifBlank
  // fallback. Non-string values use toString, so 12 becomes "12".
  return when (this) {
    is String -> this
    null -> defaultValue
    else -> toString()
  }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
  // Numbers are truncated, so 3.9 becomes 3; text that is not an integer, such as "3.9" or "abc",
  // gives the default.
  return when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    else -> defaultValue
  }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  // Any non-zero number is true. The text "TRUE" or " 1 " is true, "0" and "false" are false, and
  // other text such as "yes" gives the default.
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

private fun Any?.asStringList(): List<String> {
  // Null and blank elements are dropped, other elements use toString, and a single non-blank
  // string becomes a one-item list.
  return when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf { item -> item.isNotBlank() } }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index)?.toString()?.takeIf { item -> item.isNotBlank() } }
    is String -> if (isBlank()) emptyList() else listOf(this)
    else -> emptyList()
  }
}

private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
  // Accepts a Kotlin list or a JSONArray; the picker results and the filter page's co-owner list
  // both come through here.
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
  // A person without a name is dropped; a missing userId becomes 0.
  if (name.isBlank()) return null
  return PersonFilterRef(
    name = name,
    userId = map["userId"].asLong()
  )
}

private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
  // Same list handling as persons, for linked books.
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
  // A linked book without a name is dropped; a missing bookId becomes 0.
  if (name.isBlank()) return null
  return LinkBookFilterRef(
    bookId = map["bookId"].asLong(),
    name = name
  )
}

internal fun PersonFilterRef.toMapValue(): Map<String, Any?> {
  // The key names match what toPersonFilterRefOrNull reads, so a person sent to a picker page and
  // returned comes back unchanged.
  return mapOf(
    "name" to name,
    "userId" to userId
  )
}

internal fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
  // The key names match toLinkBookFilterRefOrNull.
  return mapOf(
    "bookId" to bookId,
    "name" to name
  )
}

internal fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
  // The key names match toBrandFilterInfo, so the brand sent to the filter page can be read back
  // from its result.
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
    // Anything that is not a map, a JSON object or JSON object text gives null; the filter handler
    // then stores an empty brand.
    val m = this.asMap() ?: return null
    return BrandFilterInfo(
        brand = m["brand"].asString(),
        carBrandId = m["carBrandId"].asString(),
        series = m["series"].asString(),
        carSeriesId = m["carSeriesId"].asString()
    )
}

internal fun org.json.JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the keys in the order the JSONObject iterator returns them.
    val out = linkedMapOf<String, Any?>()
    val it = keys()
    while (it.hasNext()) {
        val key = it.next()
        when (val raw = opt(key)) {
            // JSON null becomes Kotlin null, and nested objects and arrays are converted
            // recursively, so asMap and the list readers never meet org.json types inside the
            // result.
            org.json.JSONObject.NULL -> out[key] = null
            is org.json.JSONObject -> out[key] = raw.toMapValue()
            is org.json.JSONArray -> out[key] = raw.toListValue()
            else -> out[key] = raw
        }
    }
    return out
}

private fun org.json.JSONArray.toListValue(): List<Any?> {
    // Same conversion for arrays: JSON null becomes null, and nested objects and arrays are
    // converted recursively.
    return (0 until length()).map { index ->
        when (val raw = opt(index)) {
            org.json.JSONObject.NULL -> null
            is org.json.JSONObject -> raw.toMapValue()
            is org.json.JSONArray -> raw.toListValue()
            else -> raw
        }
    }
}
