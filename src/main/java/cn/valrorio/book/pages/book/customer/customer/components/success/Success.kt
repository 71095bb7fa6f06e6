/*
 * Shows a paged, pull-to-refresh list of sold customers for one book, optionally with sold
 * statistics, loaded from the customer endpoints over HTTP. The Success composable keeps its data
 * in a page state object from SuccessPageStateStore and resolves the book through fetchBookInfo.
 * It reloads by setting pending flags, which an effect turns into loadSuccessList calls. Pages go
 * from fetchCustomers through requestSmoothPage, which drops stale results, and toSmoothPage into
 * a SmoothPagedListDataSource; onSmoothPageLoaded then copies the loaded rows into the shown list
 * and the list UI cache. A tap either binds the customer and broadcasts the result or opens an
 * edit page, and server payloads are read through lenient converters that fall back to empty or
 * zero values.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.core.services.getHttpManager
import java.util.concurrent.CancellationException
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.datetime.Clock
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import cn.valrorio.book.pages.book.customer.customer.components.components.DateRangeRow
import cn.valrorio.book.pages.book.customer.customer.components.components.SelectedTagItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.Statistics
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import cn.valrorio.book.pages.book.customer.customer.components.components.FilterSearchRow
import cn.valrorio.book.pages.book.customer.customer.components.components.SelectedTagsBar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerBillInfo
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarBrand
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarImage
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemDisCarSystem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemPerson
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerSoldInfo
import org.json.JSONObject
import org.json.JSONArray

private const val API_GET_SOLD_DATA = "customer/get/soldData?"
private const val API_GET_SOLD_CUSTOMERS = "customer/get/soldCustomers?"
private const val API_SEARCH_SOLD_CUSTOMERS = "customer/search/soldCustomers?"
private const val API_GET_PERSONS = "customer/get/persons"
private const val API_BIND_CUSTOMER = "customer/get/customer"
private const val API_GET_SOLD_ALARMS = "customer/get/sold/alarms"
private const val PAGE_SIZE = 15
private const val SEARCH_PAGE_SIZE = 10
private const val ITEM_HEIGHT = 90
private const val DATE_SALE = "销售日期"
private const val DATE_GETCAR = "收车日期"
private const val DEFAULT_SORT = "销售日期从近到远"
private const val RELOAD_KEY_SUCCESS = "customer-page-reload-3"

private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"
private const val ROUTE_CUSTOMER_TIP = "pages/book/customer/customer_tip/customer_tip"
private const val ROUTE_MUTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_CUSTOMER_FILTER = "pages/book/common/customer_filter/customer_filter"
private const val ROUTE_CARSYSTEM = "pages/common/carsystem/carsystem"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val ROUTE_SELECTOR_CONTACT = "pages/book/common/selector_contact/selector_contact"

/**
 * Default for filterStateTabType; it becomes part of every filter callback key built when
 * preserveFilterState is on.
 */
private const val TAB_TYPE_SUCCESS = 3

/**
 * Rows are keyed by customer id, so the source identifies a customer by id across pages. A source
 * is built for one page size, which is why ensureSmoothPageSize replaces it instead of changing
 * it.
 */
internal fun createSuccessSmoothList(pageSize: Int): SmoothPagedListDataSource<CustomerListItem> {
    return SmoothPagedListDataSource(
        pageSize = pageSize,
        itemKey = { item -> item.id }
    )
}

/**
 * Book, filters, rows and paging state live in the page state for listUiState, while flags such as
 * refreshing and loading-more are local and reset with that page state. The book is fetched from
 * the route arguments, and a changed book resets the filters. Reloads are requested through
 * reloadPending or filterReloadPending and run by loadSuccessList. Further pages load when the
 * last rows scroll into view, and taps go to onCustomerClick. The onOpen callbacks are kept
 * current through rememberUpdatedState.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Success(
    selected: Boolean = false,
    bookId: Long = 0L,
    initialSalePersons: List<SuccessPersonInfo>? = null,
    initialDateType: String? = null,
    initialStartDate: String? = null,
    initialEndDate: String? = null,
    bindMode: Boolean = false,
    bindCallbackId: String = "",
    showStatistics: Boolean = true,
    tipMode: Boolean = false,
    preserveFilterState: Boolean = false,
    filterStateTabType: Int = TAB_TYPE_SUCCESS,
    externalReloadToken: Long = 0L,
    listUiState: CustomerListUiState = CustomerListUiState(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onOpenFilter: (SuccessFilterResultData, (SuccessFilterResultData) -> Unit) -> Unit = { _, _ -> },
    onOpenDateRange: (SuccessDateRangeResult, (SuccessDateRangeResult) -> Unit) -> Unit = { _, _ -> },
    onOpenBrand: (SuccessBrandInfo, (SuccessBrandInfo) -> Unit) -> Unit = { _, _ -> },
    onOpenPersonList: (String, List<SuccessPersonInfo>, List<SuccessPersonInfo>, (List<SuccessPersonInfo>) -> Unit) -> Unit = { _, _, _, _ -> },
    onOpenFollowPerson: (List<SuccessPersonInfo>, SuccessPersonInfo, (SuccessPersonInfo) -> Unit) -> Unit = { _, _, _ -> },
    onOpenSort: (List<String>, String, (String) -> Unit) -> Unit = { _, _, _ -> }
) {
    val logger = remember { Logger("CustomerSuccess") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val icArrowDown = painterResource(R.drawable.book_down)
    val icSearch = painterResource(R.drawable.search)
    val icToTop = painterResource(R.drawable.totop)
    val density = LocalDensity.current
    // The cap is in dp so it scales with the screen; at density 3 it is 10500 pixels per second.
    val defaultFlingBehavior = ScrollableDefaults.flingBehavior()
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }

    // 限制最大甩动速度，避免快速滑动时一次滚过太多项。
    val cappedFlingBehavior = remember(defaultFlingBehavior, maxFlingVelocity) {
        // Only the start velocity is clamped; the default fling still does the deceleration and
        // returns the velocity left over.
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float =
                with(defaultFlingBehavior) {
                    performFling(initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity))
                }
        }
    }
    // The two fractions are measured against the viewport and set how far ahead of and behind the
    // visible rows items are kept composed.
    val cacheWindow = remember { LazyLayoutCacheWindow(0.75f, 1.0f) }

    // 列表滚动位置从 listUiState 恢复，重组或返回时仍能回到原位置。
    val listState = rememberLazyListState(
        cacheWindow,
        listUiState.firstVisibleItemIndex,
        listUiState.firstVisibleItemScrollOffset
    )
    // Effects and coroutines started once read these delegates, so they call the newest callbacks
    // passed by the parent rather than the ones from the first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentOnOpenFilter by rememberUpdatedState(onOpenFilter)
    val currentOnOpenDateRange by rememberUpdatedState(onOpenDateRange)
    val currentOnOpenBrand by rememberUpdatedState(onOpenBrand)
    val currentOnOpenPersonList by rememberUpdatedState(onOpenPersonList)
    val currentOnOpenFollowPerson by rememberUpdatedState(onOpenFollowPerson)
    val currentOnOpenSort by rememberUpdatedState(onOpenSort)
    // Passed as a State object so bindCustomer, after its one-second pause, calls the newest back
    // callback.
    val onBackState = rememberUpdatedState(onBack)
    @Suppress("UNCHECKED_CAST")
    val onNavigateState = rememberUpdatedState<(String, Map<String, Any?>) -> Unit> { route, routeParams ->
        onNavigate(route, routeParams.filterValues { it != null } as Map<String, Any>)
    }
    val handledCallbacks = remember { mutableMapOf<String, Any?>() }
    // A different listUiState gives a different page state; the local flags below are keyed on
    // pageState so they reset together with it.
    val pageState = remember(listUiState) { SuccessPageStateStore.get(listUiState) }
    val smoothListState = pageState.smoothListState
    var book by pageState.bookState
    var params by pageState.paramState
    val conditionState = pageState.conditionState
    val soldDataState = pageState.soldDataState
    var dataList by pageState.dataListState
    val selectedListState = pageState.selectedListState
    var reloadPending by remember(pageState) { mutableStateOf(false) }
    // True only when there are no rows and listUiState has never finished a load; the empty cell
    // then shows the loading animation instead of the no-customer text.
    var initialLoading by remember(pageState, listUiState) {
        mutableStateOf(dataList.isEmpty() && !listUiState.loadedOnce)
    }
    var isRefreshing by remember(pageState) { mutableStateOf(false) }
    var loadingMore by remember(pageState) { mutableStateOf(false) }
    var filterReloadPending by remember(pageState) { mutableStateOf(false) }
    // Starts true when rows already exist. Until then scroll-driven loading stays blocked until
    // the first page request has finished.
    var loadFinished by remember(pageState) { mutableStateOf(dataList.isNotEmpty()) }
    var showGoTop by pageState.isShowGoTopState
    val keywordState = pageState.keywordState
    val alarmNumState: MutableIntState = pageState.alarmNumState
    val errIndexState: MutableIntState = pageState.errIndexState
    val lastBookIdState = pageState.lastBookIdState

    // Built from the current user id, book id and tab type, so each user, book and tab has its own
    // saved filter state.
    val filterStateKey = if (preserveFilterState) {
        CustomerFilterStateStore.callbackKey(
            getUserService().getUser().userId, book.bookId, filterStateTabType
        )
    } else {
        ""
    }

    // 不保留筛选状态时不生成回传 key。
    fun persistentCallbackKey(type: String): String {
        return if (preserveFilterState) {
            CustomerFilterStateStore.callbackKey(
                getUserService().getUser().userId, book.bookId, filterStateTabType, type
            )
        } else {
            ""
        }
    }

    // One key per kind of picker result, each combining user, book and tab with the picker name.
    val brandCallbackKey = persistentCallbackKey("brand")
    val getcarPersonCallbackKey = persistentCallbackKey("getcarPerson")
    val salePersonCallbackKey = persistentCallbackKey("salePerson")
    val sortCallbackKey = persistentCallbackKey("sort")
    val followPersonCallbackKey = persistentCallbackKey("followPerson")

    LaunchedEffect(context) {
    }

    // Declared before the effect and assigned after it because the effect body runs after
    // composition, by which time the assignment below has replaced this no-op. The lambda reads
    // the captured variable, not its first value.
    var loadSuccessList: (Boolean) -> Unit = {}

    // Both flags are keys, so setting either one restarts this effect. Clearing both before
    // loading means one reload serves both requests, and the restart caused by clearing them ends
    // at the early return.
    LaunchedEffect(reloadPending, filterReloadPending) {
        if (!reloadPending && !filterReloadPending) return@LaunchedEffect
        reloadPending = false
        filterReloadPending = false
        // The load runs on the composition scope, so the restart this effect triggers by clearing
        // its flags does not cancel it.
        loadSuccessList(false)
    }

    // Loads the first page again into a fresh source; a pull refresh keeps the rows shown meanwhile.
    loadSuccessList = { refresh: Boolean ->
        scope.launch {
            // Only a pull refresh turns on the refresher spinner; other reloads keep it off while
            // the first page loads.
            isRefreshing = refresh
            // A search uses 10 rows per page and a filtered list 15; switching between them
            // replaces the source before page 1 is asked for.
            ensureSmoothPageSize(smoothListState, if (params.search.isNotBlank()) searchLimit else defaultLimit)
            smoothListState.value.beginFirstPage()
            // tipMode is sent as the statusProvided flag, which becomes getAlarm in the request
            // payload.
            val page = requestSmoothPage(logger, pageState.bookState, pageState.paramState, smoothListState, tipMode, conditionState, 1)
            // A null page means the request failed, was dropped as stale, or had no book or user;
            // no rows are installed then, but the flags below are still cleared so the loading
            // spinners stop.
            if (page != null) {
                smoothListState.value.initialize(page)
                onSmoothPageLoaded(listUiState, conditionState, pageState.paramState, smoothListState, pageState.dataListState, 1, page)
            }
            // selected is passed as isPageActive, so the search text goes into the statistics
            // request only while this tab is selected.
            if (showStatistics) requestSoldData(logger, pageState.bookState, pageState.paramState, soldDataState, selected)
            // Marking the load done before clearing initialLoading keeps the empty cell from
            // showing the loading animation again on a later empty result.
            listUiState.markLoaded()
            initialLoading = false
            isRefreshing = false
            // Setting loadFinished here allows scroll-driven loading only after the first page
            // request has ended.
            loadFinished = true
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    DisposableEffect(filterStateKey) {
        onDispose { }
    }

    DisposableEffect(
        brandCallbackKey, getcarPersonCallbackKey, salePersonCallbackKey, sortCallbackKey, followPersonCallbackKey
    ) {
        onDispose { }
    }

    LaunchedEffect(
        book.bookId,
        params.types,
        params.levels,
        params.customerSources,
        params.links,
        params.followPerson,
        params.followPersonInfo,
        params.dateType,
        params.startDate,
        params.endDate,
        params.search,
        params.positive,
        params.brand,
        params.brandInfo,
        params.getcarPersons,
        params.salePersons
    ) {
    }

    // Runs again whenever the book id or any initial route filter changes, and looks the book up
    // again each time.
    LaunchedEffect(bookId, bindMode, initialSalePersons, initialDateType, initialStartDate, initialEndDate) {
        book = fetchBookInfo(bookId, logger)
        // Another book starts from the route's filters; the same book keeps the list it has.
        if (book.bookId != lastBookIdState.value) {
            lastBookIdState.value = book.bookId
            // Route values override the defaults one by one. For example, a null initialDateType
            // with a given initialStartDate keeps the default date type but takes the route start
            // date, while the end date stays at the current month end.
            params = defaultParam().let { default ->
                default.copy(
                    salePersons = initialSalePersons ?: default.salePersons,
                    dateType = initialDateType ?: default.dateType,
                    startDate = initialStartDate ?: default.startDate,
                    endDate = initialEndDate ?: default.endDate
                )
            }
            reloadPending = true
        } else if (dataList.isEmpty()) {
            reloadPending = true
        }
    }

    // A positive token asks for a reload, and a zero token does nothing. Because the book id is
    // also a key, a book change reloads again while the token is still positive.
    LaunchedEffect(externalReloadToken, book.bookId) {
        if (externalReloadToken > 0L) reloadPending = true
    }

    LaunchedEffect(context, dataList) {
    }

    LaunchedEffect(dataList.size, listUiState.positionRestorePending) {
    }

    // The next page is asked for when the last rows come into view.
    LaunchedEffect(listState, pageState) {
        // Emits the index of the last visible item, or 0 when nothing is laid out; collect handles
        // one index at a time, so the next index waits until the page request below returns.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { lastIndex ->
            if (loadingMore || !loadFinished || conditionState.value.isLastPage || lastIndex < dataList.size - 3) return@collect
            loadingMore = true
            val source = smoothListState.value
            // The page after the highest unbroken run of loaded pages; with pages 1 and 2 loaded
            // this asks for page 3.
            val pageIndex = source.highestContiguousLoadedPage() + 1
            // A null result from the loader, such as a failed or stale request, skips
            // onSmoothPageLoaded, and the flag below is still cleared so a later scroll can try
            // again.
            source.loadPage(pageIndex) { index ->
                requestSmoothPage(logger, pageState.bookState, pageState.paramState, smoothListState, tipMode, conditionState, index)
            }?.let { page ->
                onSmoothPageLoaded(listUiState, conditionState, pageState.paramState, smoothListState, pageState.dataListState, pageIndex, page)
            }
            loadingMore = false
        }
    }

    val onItemSelected = { _: Long ->
    }

    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Pulling the list reloads page 1 while the current rows stay shown.
            Refresher(
                isRefreshing,
                {
                    loadSuccessList(true)
                },
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(state = listState, flingBehavior = cappedFlingBehavior, modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by customer id and share one content type, so Compose keeps
                    // each row's state with its customer and reuses row compositions while
                    // scrolling.
                    itemsIndexed(dataList, key = { _, item -> item.id }, contentType = { _, item -> successItemContentType(item) }) { index, item ->
                        SuccessCustomerItem(
                            index = index,
                            item = item,
                            uiState = listUiState,
                            bookState = pageState.bookState,
                            onShakeConsumed = SuccessShakeCallback(listUiState),
                            onMoreClick = {},
                            onCustomerClick = { customer ->
                                onCustomerClick(bindMode, listUiState, listState, scope, bindCallbackId, pageState.bookState, logger, onBackState, onNavigateState, customer)
                            }
                        )
                    }
                    // The list always ends with one extra cell: the empty placeholder when there
                    // are no rows, otherwise the load-more footer.
                    if (dataList.isEmpty()) {
                        item(key = "empty") { SuccessEmptyCell(initialLoading && !listUiState.loadedOnce) }
                    } else {
                        item(key = "more") { SuccessLoadMoreCell(loadingMore, conditionState.value.isLastPage, true) }
                    }
                }
            }
            // showGoTop lives in the page state, so the button keeps its visibility while that
            // state is reused.
            if (showGoTop) {
                Image(
                    painter = icToTop,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(CircleShape)
                        .clickable {
                            scope.launch { listState.animateScrollToItem(0) }
                            // Hidden right away rather than after the scroll animation ends.
                            showGoTop = false
                        }
                )
            }
        }
    }
}

/**
 * A positive bookId is used as given, otherwise bookService.getBookId() is asked. A resolved id of
 * zero or less gives a default SuccessBookInfo without any lookup. The book's jsonData text is
 * parsed leniently, so the two customer flags accept values like true, 1 or "yes", and a non-zero
 * managerRole becomes true.
 */
suspend fun fetchBookInfo(bookId: Long, logger: Logger): SuccessBookInfo {
    val resolvedBookId = if (bookId > 0) bookId else bookService.getBookId()
    return if (resolvedBookId <= 0) {
        SuccessBookInfo()
    } else {
        try {
            val book = withContext(Dispatchers.IO) {
                bookService.getBookById(resolvedBookId)
            }
            val jsonData = book?.jsonData.asMapFromJson()
            SuccessBookInfo(
                resolvedBookId,
                book?.bookRole ?: "",
                book?.bookType ?: "",
                jsonData["getCustomer"].asBoolean(),
                jsonData["getMycustomer"].asBoolean(),
                (book?.managerRole ?: 0) != 0
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.error("[CustomerSuccess] fetchBookInfo error", e.message ?: "")
            // On a failed lookup the resolved id is still returned, so later list requests can run
            // for that book without role data.
            SuccessBookInfo(bookId = resolvedBookId)
        }
    }
}

// When [isPageActive] is set, the search text is sent with the request as well.
suspend fun requestSoldData(
    logger: Logger,
    bookInfoState: MutableState<SuccessBookInfo>,
    paramState: MutableState<SuccessParam>,
    soldDataState: MutableState<CustomerSuccessStatisticsData>,
    isPageActive: Boolean
) {
    // Returns without firing the loading event, so no loading indicator is shown when there is no
    // book or user.
    if (bookInfoState.value.bookId <= 0 || userService.user.userId <= 0) return
    // The loading event is fired with show set to true here, and the finally block below always
    // fires it again with show set to false, whether the request succeeded, failed or threw.
    EventUtil.fire("customerSold-loading", mapOf("show" to true))
    try {
        val params = paramState.value
        // The two payloads differ only in the search entry; every filter field is sent in both.
        val requestData = if (isPageActive) {
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to bookInfoState.value.bookId,
                "type" to "sold",
                "search" to params.search,
                "brandInfo" to params.brandInfo.toRouteMap(),
                "getcarPersons" to params.getcarPersons.map { it.toRouteMap() },
                "salePersons" to params.salePersons.map { it.toRouteMap() },
                "followPersonId" to params.followPersonInfo.userId,
                "dateType" to params.dateType,
                "startDate" to params.startDate,
                "endDate" to params.endDate,
                "positive" to params.positive,
                "followPerson" to params.followPerson,
                "level" to params.level,
                "levels" to params.levels,
                "links" to params.links.map { it.toRouteMap() },
                "types" to params.types,
                "customerSources" to params.customerSources,
            )
        } else {
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to bookInfoState.value.bookId,
                "type" to "sold",
                "brandInfo" to params.brandInfo.toRouteMap(),
                "getcarPersons" to params.getcarPersons.map { it.toRouteMap() },
                "salePersons" to params.salePersons.map { it.toRouteMap() },
                "followPersonId" to params.followPersonInfo.userId,
                "dateType" to params.dateType,
                "startDate" to params.startDate,
                "endDate" to params.endDate,
                "positive" to params.positive,
                "followPerson" to params.followPerson,
                "level" to params.level,
                "levels" to params.levels,
                "links" to params.links.map { it.toRouteMap() },
                "types" to params.types,
                "customerSources" to params.customerSources,
            )
        }
        val resp = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("customer/get/soldData?", requestData) }
        // Only a 200 code replaces the statistics; any other code keeps the previous figures. A
        // 200 with no data map sets cost, sale and profit to zero.
        if (resp.responseCode() == 200) {
            soldDataState.value = resp["data"].asMap().toSoldStatisticsData()
        }
    } catch (e: Throwable) {
        logger.error("[CustomerSuccess] requestSoldData error", e.message ?: "")
    } finally {
        EventUtil.fire("customerSold-loading", mapOf("show" to false))
    }
}

/**
 * Search requests carry only the search text, the follow person and paging, so the brand, person,
 * date and type filters are ignored while searching. Any code other than 200 becomes an exception
 * carrying the server message, or the default text when msg is missing or blank, and
 * requestSmoothPage turns it into a null page.
 */
private suspend fun fetchCustomers(silent: Boolean, pageIndex: Int, isSearch: Boolean, bookId: Long, param: SuccessParam): SuccessLoadResult {
    // Same 10 and 15 split that requestSmoothPage checks against the source's page size.
    val pageSize = if (isSearch) searchLimit else defaultLimit

    val payload = if (isSearch) {
        mapOf(
            "userId" to getUserService().user.userId,
            "bookId" to bookId,
            "type" to "sold",
            "search" to param.search,
            "followPerson" to param.followPerson,
            "currentPage" to pageIndex,
            "pageSize" to pageSize,
            "getAlarm" to silent
        )
    } else {
        mapOf(
            "userId" to getUserService().user.userId,
            "bookId" to bookId,
            "type" to "sold",
            "brandInfo" to param.brandInfo.toRouteMap(),
            "getcarPersons" to param.getcarPersons.map { it.toRouteMap() },
            "salePersons" to param.salePersons.map { it.toRouteMap() },
            "followPersonId" to param.followPersonInfo.userId,
            "dateType" to param.dateType,
            "startDate" to param.startDate,
            "endDate" to param.endDate,
            "positive" to param.positive,
            "followPerson" to param.followPerson,
            "level" to param.level,
            "levels" to param.levels,
            "links" to param.links.map { it.toRouteMap() },
            "types" to param.types,
            "customerSources" to param.customerSources,
            "currentPage" to pageIndex,
            "pageSize" to pageSize,
            "getAlarm" to silent
        )
    }
    val api = if (isSearch) "customer/search/soldCustomers?" else "customer/get/soldCustomers?"
    val response = withContext(Dispatchers.IO) {
        getHttpManager().post<Map<String, Any?>>(api, payload)
    }
    if (response.responseCode() != 200) throw IllegalStateException(response.responseMsg("加载客户失败"))
    return parseSuccessLoadResult(response["data"].asMap())
}

/**
 * The old source is invalidated before the state gets a new one, so only the new source stays in
 * the state. For example, typing a search switches from 15 to 10 rows per page and starts a new,
 * empty source.
 */
private fun ensureSmoothPageSize(
    sourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    pageSize: Int
) {
    if (sourceState.value.pageSize != pageSize) {
        sourceState.value.invalidate()
        sourceState.value = createSuccessSmoothList(pageSize)
    }
}

/**
 * A page counts as last when the server says so or when it returns fewer rows than pageSize; with
 * 15 per page, 9 rows end the list. The total is the server's positive total, or else the previous
 * total, but never fewer than the rows in this page. Pages are rounded up: 31 customers at 15 per
 * page give (31 + 14) / 15 = 3. With no total, a last page reports its own index as the page count
 * and any other page reports 0.
 */
private fun toSmoothPage(
    conditionState: MutableState<SuccessCondition>,
    result: SuccessLoadResult,
    pageIndex: Int,
    pageSize: Int,
    pageItems: List<CustomerListItem> = result.list
): SmoothPagedListPage<CustomerListItem> {
    val lastPage = result.condition.isLastPage || result.list.size < pageSize
    val totalItems = maxOf(result.condition.totalNums.takeIf { it > 0 } ?: conditionState.value.totalNums, pageItems.size)
    val totalPages = if (totalItems > 0) (totalItems + pageSize - 1) / pageSize else if (lastPage) pageIndex else 0
    return SmoothPagedListPage(
        items = pageItems,
        total = totalItems,
        totalPage = totalPages,
        pageSize = pageSize,
        lastPage = lastPage,
        payload = result
    )
}

/**
 * Returns null when there is no book or user, when the source was built for the other page size,
 * when the request fails, or when the result is stale. The book id and filters are read once
 * before the request so they can be compared after it.
 */
suspend fun requestSmoothPage(
    logger: Logger,
    bookState: MutableState<SuccessBookInfo>,
    paramState: MutableState<SuccessParam>,
    sourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    statusProvided: Boolean,
    conditionState: MutableState<SuccessCondition>,
    pageIndex: Int
): SmoothPagedListPage<CustomerListItem>? {
    val currentBookId = bookState.value.bookId
    val requestParam = paramState.value
    val isSearch = requestParam.search.isNotBlank()
    val pageSize = if (isSearch) searchLimit else defaultLimit
    if (currentBookId <= 0 || getUserService().user.userId <= 0) return null
    // The search text can change after ensureSmoothPageSize ran; a source built for the other mode
    // gets no page instead of mixed page sizes.
    if (sourceState.value.pageSize != pageSize) return null
    return try {
        val result = fetchCustomers(
            silent = statusProvided,
            pageIndex = pageIndex,
            isSearch = isSearch,
            bookId = currentBookId,
            param = requestParam
        )
        // Drop the page when the book or the filters changed while it was loading.
        if (currentBookId != bookState.value.bookId || requestParam.copy(pageIndex = 1) != paramState.value.copy(pageIndex = 1)) return null
        toSmoothPage(
            conditionState = conditionState,
            result = result,
            pageIndex = pageIndex,
            pageSize = pageSize
        )
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        logger.error("[CustomerSuccess] requestSmoothPage page=$pageIndex error", cause.message ?: "")
        null
    }
}

/**
 * The condition takes the server's person lists and flags, but isLastPage comes from the page and
 * a zero server total keeps the previous total. The visible list is replaced by every item the
 * source has loaded, not just the new page, and then cached in the list UI state.
 */
fun onSmoothPageLoaded(
    customerListUiState: CustomerListUiState,
    conditionState: MutableState<SuccessCondition>,
    paramState: MutableState<SuccessParam>,
    sourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    customerListState: MutableState<List<CustomerListItem>>,
    requestedPage: Int,
    loadedPage: SmoothPagedListPage<CustomerListItem>
) {
    val result = loadedPage.payload as? SuccessLoadResult
    if (result != null) {
        conditionState.value = result.condition.copy(
            isLastPage = loadedPage.lastPage,
            totalNums = result.condition.totalNums.takeIf { it > 0 } ?: conditionState.value.totalNums
        )
    } else {
        conditionState.value = conditionState.value.copy(isLastPage = loadedPage.lastPage)
    }
    // This line only ever raises pageIndex: if it is 3 and page 1 is reloaded, it stays 3.
    paramState.value = paramState.value.copy(pageIndex = maxOf(paramState.value.pageIndex, requestedPage))
    customerListState.value = sourceState.value.loadedItems()
    customerListUiState.cacheItems(customerListState.value)
}

private const val defaultLimit = 15

private const val searchLimit = 10

/**
 * Event name used for a bound customer when no bind callback id is given.
 */
object CustomerSuccessEvent {
  const val BIND = "customer.bind"
}

// Loads the number of sold-customer alarms for the current book; falls back to 0 on any failure.
suspend fun refreshAlarmNum(
  logger: Logger,
  bookInfo: SuccessBookInfo,
  isRoot: Boolean,
  alarmNum: (Int) -> Unit,
) {
  // The callback still receives 0 here, so the caller's count is cleared.
  if (userService.user.userId <= 0L || bookInfo.bookId <= 0L) {
    alarmNum(0)
    return
  }
  val params = mapOf(
    "userId" to (userService.user.userId),
    "bookId" to (bookInfo.bookId),
    "salePersonId" to (if (isRoot) 0L else userService.user.userId),
  )
  val num = try {
    val res = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "customer/get/sold/alarms",
        params,
      )
    }
    // A non-200 code, a missing count or an error gives 0, and alarmNum receives exactly one value
    // on each path.
    if (res.responseCode() == 200) res["data"].asInt() else 0
  } catch (e: Throwable) {
    logger.error(
      "[CustomerSuccess] refreshAlarmNum error",
      e.message ?: "",
    )
    0
  }
  alarmNum(num)
}

// Binds the selected customer, broadcasts the result as a sticky event and closes after a short pause.
suspend fun bindCustomer(
  logger: Logger,
  item: CustomerListItem,
  bookInfo: SuccessBookInfo,
  bindEvent: String,
  onDismiss: State<() -> Unit>,
) {
  // Returns silently, with no loading indicator or toast, when the item, user or book id is
  // missing.
  if (item.id <= 0 || userService.user.userId <= 0 || bookInfo.bookId <= 0) return
  Uni.showLoading("加载中...")
  // A thrown request becomes an empty map, which the check below reports as a network error, apart
  // from a non-200 reply.
  val res = try {
    val params = mapOf(
      "id" to (item.id),
      "userId" to (userService.user.userId),
      "bookId" to (bookInfo.bookId),
      "type" to (item.type.ifBlank { "sold" }),
    )
    withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "customer/get/customer",
        params,
      )
    }
  } catch (e: Throwable) {
    logger.error("[CustomerSuccess] bindCustomer error", e.message ?: "")
    emptyMap()
  }
  // The loading indicator is hidden before either outcome is checked, so it closes on failure too.
  Uni.hideLoading()
  if (res.isEmpty()) {
    Uni.showFailToast("网络异常，请稍后再试")
    return
  }
  if (res.responseCode() != 200) {
    Uni.showFailToast(res.responseMsg("绑定失败"))
    return
  }
  // A blank or whitespace callback id falls back to the default bind event. Sticky firing keeps
  // the event for listeners that register later, and a reply without a data map sends an empty
  // map.
  EventUtil.fireSticky(
    bindEvent.trim().ifBlank { CustomerSuccessEvent.BIND },
    res["data"].asMap() ?: emptyMap<String, Any?>(),
  )
  // The page closes one second after the event is fired.
  delay(1000)
  onDismiss.value()
}

/**
 * In bind mode a tap asks for confirmation and binds. Otherwise an item without permission shows a
 * notice, and any other item saves the scroll position and opens an edit page. Items not marked
 * sold open the car page with their bound bill; the rest open the customer page with their route
 * map.
 */
private fun onCustomerClick(
    bindMode: Boolean,
    listUiState: CustomerListUiState,
    listState: LazyListState,
    scope: CoroutineScope,
    bookId: String,
    bookInfo: MutableState<SuccessBookInfo>,
    logger: Logger,
    onFinish: State<() -> Unit>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    item: CustomerListItem,
) {
    if (bindMode) {
        Uni.showModal(
            content = "\u786e\u5b9a\u7ed1\u5b9a\u6b64\u5ba2\u6237\u5417\uff1f",
            showCancel = true,
            cancelText = "\u53d6\u6d88",
            confirmText = "\u786e\u5b9a",
            success = { result: UniShowModalResult ->
                if (result.confirm) {
                    scope.launch {
                        // bookId carries the bind callback id, the event the bound customer is sent on.
                        bindCustomer(
                            logger = logger,
                            item = item,
                            bookInfo = bookInfo.value,
                            bindEvent = bookId,
                            onDismiss = onFinish,
                        )
                    }
                }
            },
        )
        return
    }
    if (item.noAuth) {
        Uni.showModal(
            title = "\u63d0\u793a",
            content = "\u60a8\u6682\u65e0\u6743\u9650\u67e5\u770b\u5176\u4ed6\u8ddf\u8fdb\u4eba\u7684\u5ba2\u6237\u8be6\u60c5\uff01\u5982\u6709\u9700\u8981\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u7ed9\u60a8\u5f00\u901a\u6743\u9650\u3002",
            showCancel = false,
        )
        return
    }
    // Saved before leaving so the list can return to this row through listUiState.
    listUiState.updateScrollPosition(
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset,
    )
    val transitionRequestId = listUiState.beginCustomerNavigation(item.id)
    // A zero request id means the navigation was not started, so nothing is opened.
    if (transitionRequestId == 0L) return
    val route = if (item.noSold) "pages/book/car/create/create" else "pages/book/customer/create/create"
    val routeParams: Map<String, Any?> = if (item.noSold) {
        mapOf<String, Any?>(
            "title" to "\u4fee\u6539\u8f66\u8f86",
            "bill" to (item.raw["bindBill"].asMap() ?: emptyMap<String, Any?>()),
            "goHome" to false,
        )
    } else {
        mapOf<String, Any?>("customer" to item.toRouteMap())
    }
    scope.launch {
        try {
            // Let two frames pass so the pressed state is drawn before navigating.
            withFrameNanos { }
            withFrameNanos { }
            // The request id is added to the params so the target page's transition can be matched
            // with the pressed row.
            latestOnNavigate.value(route, routeParams + ("__routeTransitionRequestId" to transitionRequestId))
        } catch (e: Throwable) {
            // If navigating throws, the pressed row is released before the exception goes on.
            listUiState.clearNavigationPress(transitionRequestId)
            throw e
        }
    }
}

/**
 * scrolledFar turns true from 100 pixels down, even when the card is locked. The bar event fires
 * only after moving more than 30 past the last recorded position; smaller moves leave that
 * position alone, so they add up. For example, from 0 a scroll to 40 hides the bar and records 40,
 * and a scroll back to 5 shows it again because 40 - 5 = 35.
 */
fun handleScroll(
    lockCard: Boolean,
    pageState: SuccessPageState,
    scrolledFar: MutableState<Boolean>,
    scrollY: Int,
) {
    scrolledFar.value = scrollY >= 100
    if (lockCard) return
    if (scrollY - pageState.lastScrollY > 30) {
        pageState.lastScrollY = scrollY
        EventUtil.fire("customer-showBar", mapOf("show" to false))
    } else if (pageState.lastScrollY - scrollY > 30) {
        pageState.lastScrollY = scrollY
        EventUtil.fire("customer-showBar", mapOf("show" to true))
    }
}

/**
 * Same loading rule as the empty cell in the list: the loading animation shows only before the
 * first completed load.
 */
@Composable
private fun LazyItemScope.SuccessEmptyItem(
    uiState: CustomerListUiState,
    loadingState: MutableState<Boolean>,
) {
    SuccessEmptyCell(loadingState.value && !uiState.loadedOnce)
}

/**
 * Uses a fixed key, so it can be added once per list.
 */
private fun LazyListScope.successBottomSpace(content: @Composable LazyItemScope.() -> Unit) {
    item(key = "bottom-space", content = content)
}

/**
 * Every row gets the same content type whatever the item, so any row composition can be reused for
 * any customer.
 */
private fun successItemContentType(item: CustomerListItem): Any = "customer_success_item"

@Composable
private fun LazyItemScope.SuccessCustomerItem(
    index: Int,
    item: CustomerListItem,
    uiState: CustomerListUiState,
    bookState: MutableState<SuccessBookInfo>,
    onShakeConsumed: (Int) -> Unit,
    onMoreClick: (CustomerListItem) -> Unit,
    onCustomerClick: (CustomerListItem) -> Unit,
) {
    // The click lambda is remembered per item, so the row receives the same lambda until its item
    // changes.
    val onClick = remember(item) { { onCustomerClick(item) } }
    // navigationPressed is true only for the row whose id matches the customer being opened, so
    // only that row shows the pressed state.
    Item(
        "sold",
        item,
        bookRole = bookState.value.bookRole,
        selectedCustomerId = uiState.selectedCustomerId,
        shakeVersion = uiState.shakeVersion,
        consumedShakeVersion = uiState.consumedShakeVersion,
        shakeRunning = uiState.shakeRunning,
        navigationPressed = uiState.navigationPressedCustomerId == item.id,
        onShakeConsumed = onShakeConsumed,
        onMoreClick = onMoreClick,
        onClick = onClick,
    )
}

/**
 * The fixed 360 dp height keeps the placeholder the same size whether it shows the loading
 * animation or the no-customer image and text.
 */
@Composable
private fun SuccessEmptyCell(loading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            GifResourceImage(
                R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 120.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            AsyncImage(
                model = R.drawable.default_img,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp)
            )
            Text(
                text = "暂无客户",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * When not visible the row still takes its 14 dp padding but draws nothing. Loading text takes
 * precedence over the last-page text, and the spinner appears only while loading.
 */
@Composable
private fun SuccessLoadMoreCell(loadingMore: Boolean, isLastPage: Boolean, visible: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!visible) return@Row
        if (loadingMore) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(16.dp),
                color = colorResource(R.color.color_C4C4C4),
                strokeWidth = 2.dp
            )
        }
        val text = when {
            loadingMore -> "正在拼命拉取..."
            isLastPage -> "-- 没有更多了 --"
            else -> "上拉加载更多"
        }
        Text(
            text = text,
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

/*
 * 默认查询参数：当月起止日期
 */
fun defaultParam(): SuccessParam {
    val today = LocalDate.now()
    return SuccessParam(
        startDate = today.withDayOfMonth(1).format(DateTimeFormatter.ISO_LOCAL_DATE),
        endDate = today.withDayOfMonth(today.lengthOfMonth()).format(DateTimeFormatter.ISO_LOCAL_DATE)
    )
}

/**
 * Counts as "everyone" only with user id 0 and a name that is blank or one of the two all labels
 * after trimming.
 */
private fun isAllFollowPerson(person: SuccessPersonInfo): Boolean {
    return person.userId == 0L &&
            person.name.trim() in setOf("", "全部", "全部成员")
}

/**
 * Returns an empty person for any "everyone" entry, so filters compare equal however the picker
 * names that choice.
 */
fun normalizeFollowPerson(person: SuccessPersonInfo): SuccessPersonInfo {
    val normalized = person.copy(
        name = person.name.trim()
    )
    return if (isAllFollowPerson(normalized)) SuccessPersonInfo() else normalized
}

/**
 * Blank names are dropped. Up to two names pass through, and more are folded into one entry: A, B
 * and C become "A、B 等3人".
 */
private fun summarizeSelectedPeople(source: List<String>): List<String> {
    val values = source
        .map { it.trim() }
        .filter { it.isNotBlank() }
    if (values.size <= 2) {
        return values
    }
    return listOf("${values.take(2).joinToString("、")} 等${values.size}人")
}

/**
 * A missing root, condition or list gives an empty list, zero total and empty person lists rather
 * than an error.
 */
private fun parseSuccessLoadResult(source: Map<String, Any?>?): SuccessLoadResult {
    val root = source.orEmpty()
    val condition = root["condition"].asMap().orEmpty()
    val list = root["list"].asRecordList().map { it.toCustomerListItem() }
    val successCondition = SuccessCondition(
        isLastPage = condition["isLastPage"].asBoolean(),
        totalNums = condition["totalNums"].asInt(),
        getcarPerson = condition["getcarPerson"].asRecordList().map { it.toSuccessPersonInfo() },
        salePerson = condition["salePerson"].asRecordList().map { it.toSuccessPersonInfo() },
        positive = condition["positive"].asStringList()
    )
    return SuccessLoadResult(
        list = list,
        condition = successCondition
    )
}

/**
 * A missing data map gives zero cost, sale and profit.
 */
private fun Map<String, Any?>?.toSoldStatisticsData(): CustomerSuccessStatisticsData {
    val record = this ?: emptyMap()
    return CustomerSuccessStatisticsData(
        record["cost"].asDouble(),
        record["sale"].asDouble(),
        record["profit"].asDouble(),
    )
}

/**
 * The source map is kept as raw, so navigation can pass the full server record; the sex field uses
 * its own default value when missing.
 */
private fun Map<String, Any?>.toCustomerListItem(): CustomerListItem {
    return CustomerListItem(
        id = this["id"].asLong(),
        followPersonId = this["followPersonId"].asLong(),
        noAuth = this["noAuth"].asBoolean(),
        noSold = this["noSold"].asBoolean(),
        readStatus = this["readStatus"].asString(),
        type = this["type"].asString(),
        sell = this["sell"].asBoolean(),
        matchCount = this["matchCount"].asInt(),
        bidsReadStatus = this["bidsReadStatus"].asString(),
        customerOrigin = this["customerOrigin"].asString(),
        nickname = this["nickname"].asString(),
        sex = this["sex"].asString("\u7537"),
        level = this["level"].asInt(),
        imgList = this["imgList"].asStringList(),
        targetCarId = this["targetCarId"].asLong(),
        targetType = this["targetType"].asString(),
        bindBill = this["bindBill"].asMap().toCustomerBillInfo(),
        bill = this["bill"].asMap().toCustomerBillInfo(),
        disCarSystem = CustomerItemDisCarSystem((this["disCarSystem"].asMap() ?: emptyMap())["carSystem"].asString()),
        disFirstLicenceDate = this["disFirstLicenceDate"].asString(),
        createPerson = this["createPerson"].asMap().toCustomerItemPerson(),
        createTime = this["createTime"].asString(),
        followPerson = this["followPerson"].asMap().toCustomerItemPerson(),
        followCount = this["followCount"].asInt(),
        lastFollowTime = this["lastFollowTime"].asString(),
        nextFollowDate = this["nextFollowDate"].asString(),
        buyType = this["buyType"].asString(),
        startPrice = this["startPrice"].asString(),
        endPrice = this["endPrice"].asString(),
        carTypes = this["carTypes"].asStringList(),
        carAge = this["carAge"].asString(),
        startAge = this["startAge"].asString(),
        endAge = this["endAge"].asString(),
        carBrands = this["carBrands"].asRecordList().map { it.toCustomerItemCarBrand() },
        outColors = this["outColors"].asStringList(),
        innerColors = this["innerColors"].asStringList(),
        buyPoints = this["buyPoints"].asStringList(),
        remarks = this["remarks"].asString(),
        // The sold record may lack a sale date; the customer record is searched instead.
        sold = this["sold"].asMap().toCustomerSoldInfo().let { sold ->
            sold.copy(saleDate = sold.saleDate.ifBlank { saleDateFromCustomerRecord() })
        },
        costMoney = this["costMoney"].asDouble(),
        saleMoney = this["saleMoney"].asDouble(),
        profitMoney = this["profitMoney"].asDouble(),
        delApprove = this["delApprove"].asInt(),
        failApprove = this["failApprove"].asInt(),
        raw = this,
    )
}

/**
 * A missing person map gives an empty person with user id 0.
 */
private fun Map<String, Any?>?.toCustomerItemPerson(): CustomerItemPerson {
    val record = this ?: emptyMap()
    return CustomerItemPerson(
        record["userId"].asLong(),
        record["phone"].asString(),
        record["name"].asString(),
        record["portrait"].asString(),
    )
}

private fun Map<String, Any?>.toCustomerItemCarBrand(): CustomerItemCarBrand {
    return CustomerItemCarBrand(
        this["brand"].asString(),
        this["series"].asString(),
        this["carSeriesId"].asString(),
    )
}

/**
 * Only the first car image is kept; a missing carImage object gives an empty image path.
 */
private fun Map<String, Any?>?.toCustomerBillInfo(): CustomerBillInfo {
    val record = this ?: emptyMap()
    return CustomerBillInfo(
        record["billId"].asLong(),
        record["carSystem"].asString(),
        record["firstLicenceDate"].asString(),
        record["getCarChannel"].asString(),
        record["billType"].asString(),
        CustomerItemCarImage((record["carImage"].asMap() ?: emptyMap())["first"].asString()),
        record["loans"].asBoolean(),
    )
}

/**
 * Its sale date comes from this record's own saleDate or its bills; toCustomerListItem then falls
 * back further to the customer record.
 */
private fun Map<String, Any?>?.toCustomerSoldInfo(): CustomerSoldInfo {
    val record = this ?: emptyMap()
    return CustomerSoldInfo(
        record["nickname"].asString(),
        record["sex"].asString("\u7537"),
        record["level"].asInt(),
        record["imgList"].asStringList(),
        record["bindBill"].asMap().toCustomerBillInfo(),
        record["bill"].asMap().toCustomerBillInfo(),
        record.saleDateFromCustomerRecord(),
    )
}

// Falls back to the bound bill, then to the bill, when the record has no sale date.
private fun Map<String, Any?>.saleDateFromCustomerRecord(): String {
    var saleDate = this["saleDate"].asString().trim()
    if (saleDate.isBlank()) {
        saleDate = (this["bindBill"].asMap() ?: emptyMap())["saleDate"].asString().trim()
    }
    if (saleDate.isBlank()) {
        saleDate = (this["bill"].asMap() ?: emptyMap())["saleDate"].asString().trim()
    }
    return saleDate
}

private fun Map<String, Any?>.toSuccessPersonInfo(): SuccessPersonInfo {
    return SuccessPersonInfo(
        this["userId"].asLong(),
        this["name"].asString(),
        this["portrait"].asString(),
    )
}

/**
 * Picker results may wrap the person in a data object or send it directly; both shapes are
 * accepted.
 */
internal fun Any?.toSuccessPersonInfoFromEvent(): SuccessPersonInfo {
    val record = asMap() ?: emptyMap()
    return (record["data"].asMap() ?: record).toSuccessPersonInfo()
}

/**
 * Accepts either an object with a list field or the list itself; anything else yields an empty
 * list.
 */
private fun Any?.toSuccessPersonList(): List<SuccessPersonInfo> {
    val record = asMap()
    val source = if (record != null && record.containsKey("list")) record["list"] else this
    return source.asRecordList().map { it.toSuccessPersonInfo() }
}

/**
 * Each field falls back to an alternate key when blank. For example, a payload with only carSeries
 * fills both series and carSeries from it.
 */
private fun Any?.toSuccessBrandInfo(): SuccessBrandInfo {
    var record = asMap() ?: emptyMap()
    record = record["data"].asMap() ?: record
    val series = record["series"].asString().ifBlank { record["carSeries"].asString() }
    val carSeries = record["carSeries"].asString().ifBlank { series }
    val brand = record["brand"].asString()
    val carBrandId = record["carBrandId"].asString().ifBlank { record["pinpaiId"].asString() }
    val carSeriesId = record["carSeriesId"].asString().ifBlank { record["chexiId"].asString() }
    return SuccessBrandInfo(brand, series, carBrandId, carSeries, carSeriesId)
}

/**
 * Like the brand result, the filter payload may be wrapped in a data object; missing lists become
 * empty.
 */
private fun Any?.toSuccessFilterResultData(): SuccessFilterResultData {
    var record = asMap() ?: emptyMap()
    record = record["data"].asMap() ?: record
    return SuccessFilterResultData(
        record["types"].asStringList(),
        record["levels"].asStringList(),
        record["customerSources"].asStringList(),
        record["links"].asRecordList().map { it.toSuccessLinkInfo() },
    )
}

private fun Map<String, Any?>.toSuccessLinkInfo(): SuccessLinkInfo {
    return SuccessLinkInfo(
        this["bookId"].asLong(),
        this["name"].asString(),
    )
}

private fun SuccessPersonInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "userId" to userId,
    "name" to name,
    "portrait" to portrait,
)

private fun SuccessBrandInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "brand" to brand,
    "series" to series,
    "carBrandId" to carBrandId,
    "carSeries" to carSeries,
    "carSeriesId" to carSeriesId,
)

// Brand and series joined by a space, or "全部" when both are blank.
private fun SuccessBrandInfo.label(): String =
    listOf(brand, series.ifBlank { carSeries })
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "\u5168\u90e8" }

private fun SuccessLinkInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "name" to name,
)

/**
 * With a raw record the whole server map is passed on; without one only the listed identity and
 * display fields are sent.
 */
private fun CustomerListItem.toRouteMap(): Map<String, Any?> {
    if (raw.isEmpty()) {
        return mapOf(
            "id" to id,
            "followPersonId" to followPersonId,
            "noAuth" to noAuth,
            "nickname" to nickname,
            "sex" to sex,
            "level" to level,
            "type" to type,
            "readStatus" to readStatus,
        )
    }
    return raw
}

/**
 * Map keys become strings and nested JSON values are turned into maps and lists. A string is
 * parsed as JSON, and blank or invalid text gives an empty map rather than null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { entry -> entry.key.toString() to normalizeJsonValue(entry.value) }
    is JSONObject -> toMapValue()
    is String -> asMapFromJson()
    else -> null
}

/**
 * Blank input and any parse failure both give an empty map, so callers can index the result
 * directly.
 */
private fun String?.asMapFromJson(): Map<String, Any?> {
    val json = this?.trim() ?: ""
    if (json.isBlank()) return emptyMap()
    return runCatching {
        JSONObject(json).toMapValue()
    }
        .getOrDefault(emptyMap())
}

/**
 * Elements that are not objects are dropped, and JSON text that fails to parse gives an empty
 * list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> this.toListValue().mapNotNull { it.asMap() }
        is Collection<*> -> this.mapNotNull { it.asMap() }
        is Array<*> -> this.mapNotNull { it.asMap() }
        is String -> runCatching {
            val parsed = JSONArray(this)
            parsed.toListValue().mapNotNull { it.asMap() }
        }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

// 中文：支持 JSON 数组、集合、数组或单个文本；文本形如 [...] 时按 JSON 解析，失败则当作单个值。
// English: Accepts a JSON array, a collection, an array or one text value; text shaped like [...] is parsed as JSON, falling back to a single value.
private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> this.toListValue().map { it.asString() }.filter { it.isNotBlank() }
        is Collection<*> -> this.map { it.asString() }.filter { it.isNotBlank() }
        is Array<*> -> this.map { it.asString() }.filter { it.isNotBlank() }
        is String -> {
            val text = this.trim()
            if (text.startsWith("[") && text.endsWith("]")) {
                runCatching {
                    val parsed = JSONArray(text)
                    parsed.toListValue().map { it.asString() }.filter { it.isNotBlank() }
                }.getOrElse { if (text.isBlank()) emptyList() else listOf(text) }
            } else {
                if (text.isBlank()) emptyList() else listOf(text)
            }
        }
        else -> emptyList()
    }
}

/**
 * Numbers and booleans become their text form, so 12 gives "12" and true gives "true"; maps, lists
 * and other types give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when {
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number || this is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Decimals are truncated, so 3.9 gives 3; text that is not a whole number, such as "3.9", gives
 * the default, and true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong; a Long beyond the Int range wraps around in toInt.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numeric text is parsed, so " 2.5 " gives 2.5; other text gives the default.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> this.toDouble()
        is String -> this.trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Text is checked after trimming and lower-casing, so "TRUE" and "on" are true. Any other text is
 * false rather than the default, which applies only to null and other types.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            else -> false
        }
        else -> defaultValue
    }
}

/**
 * Uses code when it is a number or numeric text, otherwise status, otherwise 0; a reply with only
 * status 200 counts as 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

// 中文：msg 可能缺失或为空，此时使用默认提示。
// English: msg may be missing or blank; the default message is used then.
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * The linked map keeps the keys in the order the JSON object yields them.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    this.keys().asSequence().forEach { key ->
        result[key] = normalizeJsonValue(this.get(key))
    }
    return result
}

/**
 * Each element is converted too, so nested objects become maps and JSON nulls become null.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until this.length()).map { index ->
        normalizeJsonValue(this.get(index))
    }
}

// 中文：JSONObject.NULL 转为 null，嵌套的 JSON 对象和数组转为 Map 和 List。
// English: JSONObject.NULL becomes null; nested JSON objects and arrays become maps and lists.
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun maxErrCount(): Int = 0
