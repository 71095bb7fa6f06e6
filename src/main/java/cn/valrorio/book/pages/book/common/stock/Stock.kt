/*
 * Shows a book's stock bills as a paged, filterable Compose list with pull-to-refresh,
 * multi-select and wholesale-pick modes. The route entry points turn a loosely typed parameter map
 * into a CommonStockRouteState and hand it to StockComponent. StockComponent owns every state
 * holder and passes them into top-level helpers that load pages, apply filters and open child
 * pages. Filter pages answer through EventUtil events whose names come from a per-instance return
 * key. Each child navigation first saves a CommonStockReturnSnapshot to PageReturnStateStore, so a
 * recomposition with the same key resumes the list instead of reloading it. Filter params are kept
 * in step, always through copies, across the local state, the shared bookStockBillService params,
 * a per-scene cache and the host's callback, and the trailing converters coerce maps, JSON objects
 * and strings into typed values.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.models.StockFilterParams
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.getBookStockBillService
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.StockCondition
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.services.bookManagerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.saveable.rememberSaveable
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.components.LoadMore
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.StockItemBig
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.models.PersonFilterRef
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val GO_TOP_THRESHOLD_PX = 100
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_CAR_SYSTEM = "pages/common/carsystem/carsystem"
private const val ROUTE_MUTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_SEARCH_FILTER = "pages/book/common/search_filter/search_filter"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val STOCK_PAGE_SIZE = 20

// Filter params remembered per stock scene
private val stockSceneParamsCache: MutableMap<String, StockFilterParams> = LinkedHashMap()

/**
 * Sort labels accepted from the stock condition; onSortFilterClick keeps only the condition
 * entries that appear in this list, and offers the whole list when none do.
 */
private val STOCK_SORT_OPTIONS = listOf(
    "\u6536\u8f66\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
    "\u6536\u8f66\u65e5\u671f\u4ece\u8fdc\u5230\u8fd1",
    "\u6210\u672c\u4ef7\u4ece\u9ad8\u5230\u4f4e",
    "\u6210\u672c\u4ef7\u4ece\u4f4e\u5230\u9ad8",
    "\u9996\u6b21\u4e0a\u724c\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
    "\u9996\u6b21\u4e0a\u724c\u65e5\u671f\u4ece\u8fdc\u5230\u8fd1"
)

/**
 * Route entry point that passes all its arguments unchanged to BookCommonStockStockPage.
 */
@Composable
fun Stock(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

/**
 * Another name for the same forwarding to BookCommonStockStockPage.
 */
@Composable
fun CommonStockPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

/**
 * Another name for the same forwarding to BookCommonStockStockPage.
 */
@Composable
fun CommonStockPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

/**
 * Route-mode wrapper: takes the selection type, select and wholesale flags, target bill, book id
 * and preselected ids from the route map, then shows StockComponent with routeModeParam true and
 * the shared-page filter style off. It passes no sceneKeyParam, so this path keeps no per-scene
 * cache, because stockSceneCacheKey returns null for a blank scene.
 */
@Composable
fun BookCommonStockStockPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Parsed again only when the params map changes. Unwrapping first lets callers nest the real
    // arguments under "params", "param" or "data"; for example {"data": {"bookId": 7}} yields
    // bookId 7, targetId -1 and no selected ids.
    val state = remember(params) {
        params.unwrapCommonStockRouteParams().toCommonStockRouteState()
    }
    val selectedType = state.selectedType
    val selected = state.selected
    val targetId = state.targetId
    val bookId = state.bookId
    val wholesale = state.wholesale
    val selectedIds = state.selectedIds

    StockComponent(
        selectedTypeParam = selectedType,
        selectedParam = selected,
        targetIdParam = targetId,
        bookIdParam = bookId,
        wholesaleParam = wholesale,
        routeModeParam = true,
        sharePageFilterStyleParam = false,
        selectedIdsParam = selectedIds,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

// Stock bill list with filter bar and pull-to-refresh; restores the last list state
// when the page is returned to.
@Composable
fun StockComponent(
    selectedTypeParam: String = "",
    selectedParam: Boolean = false,
    targetIdParam: Long = -1L,
    bookIdParam: Long = 0L,
    wholesaleParam: Boolean = false,
    routeModeParam: Boolean = false,
    sceneKeyParam: String = "",
    sharePageFilterStyleParam: Boolean = false,
    selectedIdsParam: List<Long> = emptyList(),
    reloadSignal: Int = 0,
    modifier: Modifier = Modifier,
    onItemClick: (Bill) -> Unit = {},
    onShareBillsChange: (StockStockShareBillsPayload) -> Unit = {},
    onBillsChange: (StockBillsChangePayload) -> Unit = {},
    onWholesalePick: (Bill) -> Unit = {},
    onStockParamChange: (StockFilterParams) -> Unit = {},
    onDatePickerVisibleChange: (Boolean) -> Unit = {},
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CommonStock") }
    val scope = rememberCoroutineScope()
    // Identity of this list instance, built from everything that changes what the page shows. It
    // names the saved return snapshot and prefixes the four filter-result event names, so two
    // stock lists with different scenes, books or modes never read each other's snapshot or
    // results.
    val returnStateKey = remember(
        sceneKeyParam,
        bookIdParam,
        targetIdParam,
        selectedTypeParam,
        selectedParam,
        wholesaleParam
    ) {
        // Example: scene "", book 0, target -1, type "", and select and wholesale both false give
        // "common-stock||0|-1||false|false".
        listOf(
            "common-stock",
            sceneKeyParam,
            bookIdParam,
            targetIdParam,
            selectedTypeParam,
            selectedParam,
            wholesaleParam
        ).joinToString("|")
    }
    // A snapshot exists only when this instance, under the same key, left for a child page through
    // navigateChild. When present, it switches most holders below from defaults to restored values
    // and makes the first-load effect skip the reload. The nullable cast lets a missing snapshot
    // give a fresh page.
    val returnSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take(returnStateKey) as CommonStockReturnSnapshot?
    }
    // Event names unique to this instance; they travel to the child page as "event" and
    // "callbackId" and are listened to in the DisposableEffect below.
    val personEvent = remember(returnStateKey) { "$returnStateKey|person" }
    val sortEvent = remember(returnStateKey) { "$returnStateKey|sort" }
    val filterEvent = remember(returnStateKey) { "$returnStateKey|filter" }
    val brandEvent = remember(returnStateKey) { "$returnStateKey|brand" }
    // Starts at the saved first visible item and offset, so returning from a child page lands
    // where the user left.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(
        initialFirstVisibleItemIndex = returnSnapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = returnSnapshot?.listOffset ?: 0
    )
    val customKeyboardSafeBottom = customKeyboardSafeAreaBottom()
    // These wrappers let long-lived effects and event handlers call the newest host callbacks
    // without restarting when the host passes new lambdas.
    val updatedOnItemClick = rememberUpdatedState(onItemClick)
    val updatedOnShareBillsChange = rememberUpdatedState(onShareBillsChange)
    val updatedOnBillsChange = rememberUpdatedState(onBillsChange)
    val updatedOnWholesalePick = rememberUpdatedState(onWholesalePick)
    val updatedOnStockParamChange = rememberUpdatedState(onStockParamChange)
    val updatedOnNavigate = rememberUpdatedState(onNavigate)

    // Local copies of the route flags, reset whenever the parameter changes and written again by
    // the effect below.
    var selectedType by remember(selectedTypeParam) { mutableStateOf(selectedTypeParam) }
    val currentBookIdState = remember(
        bookIdParam,
        returnStateKey
    ) {
        // Book priority: restored snapshot first, then a positive bookIdParam, then the book
        // manager's current book; for example, no snapshot and bookIdParam 0 uses the current
        // book.
        mutableStateOf(
            returnSnapshot?.currentBookId ?: if (bookIdParam > 0L) {
                bookIdParam
            } else {
                getBookManagerService().currentBookId
            }
        )
    }
    var currentBookId by currentBookIdState
    // Role text shown on each item when the bill has none; a blank book role becomes "成员".
    val memberRoleState = remember(returnStateKey) {
        mutableStateOf(
            returnSnapshot?.memberRole
                ?: getBookManagerService().book.bookRole.ifBlank { "成员" }
        )
    }
    var memberRole by memberRoleState
    val targetIdState = remember(targetIdParam) { mutableStateOf(targetIdParam) }
    var targetId by targetIdState
    val selectedState = remember(selectedParam) { mutableStateOf(selectedParam) }
    var selected by selectedState
    val wholesaleState = remember(wholesaleParam) { mutableStateOf(wholesaleParam) }
    var wholesale by wholesaleState
    // Keyed on currentBookId, so a book change yields a fresh holder; the DisposableEffect below
    // is keyed on this holder and registers its handlers again against the new one. Snapshot
    // params are reused only when they belong to the same book, otherwise the scene cache is used,
    // otherwise defaults, and each source is copied so the holder stays separate from the cache
    // and the service object.
    val stockParamsState = remember(currentBookId, sceneKeyParam) {
        mutableStateOf(
            returnSnapshot?.takeIf { it.currentBookId == currentBookId }?.stockParams?.copyCommonStockParams()
                ?: readStockSceneParams(sceneKeyParam, currentBookId)
                    ?: StockFilterParams().copyCommonStockParams()
        )
    }
    var stockParams by stockParamsState
    // Restored condition, or the service's current condition on a fresh page; it supplies the sort
    // choices and the end-of-list text.
    val stockConditionState = remember(returnStateKey) {
        mutableStateOf(
            returnSnapshot?.stockCondition ?: getBookStockBillService().getStockCondition()
        )
    }
    var stockCondition by stockConditionState
    // Remembered without a key, so it takes stockParams.search only at first composition;
    // applyStockParams keeps it in step afterwards.
    val searchTextState = remember { mutableStateOf(stockParams.search) }
    var searchText by searchTextState
    // True when restored, which lets selectRouteBookIfNeeded keep the restored params unless the
    // current book differs; false makes its first call load the scene params or reset them.
    val stockContextInitializedState = remember(returnStateKey) { mutableStateOf(returnSnapshot != null) }
    var stockContextInitialized by stockContextInitializedState
    // Ids are normalized to positive values without duplicates before use; for example [3, 0, 3]
    // becomes [3].
    val selectedBillIdsState = remember(returnStateKey) {
        mutableStateOf(
            returnSnapshot?.selectedBillIds ?: selectedIdsParam.normalizeStockIds()
        )
    }
    var selectedBillIds by selectedBillIdsState

    // The loading flags start false each time this composable enters and are never restored from a
    // snapshot.
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    // Incremented for each page request; a result whose serial no longer matches belongs to a
    // superseded request and is dropped.
    val requestSerialState = remember { mutableStateOf(0L) }
    var requestSerial by requestSerialState
    // Last page loaded; loadMore asks for pageNum + 1.
    val pageNumState = remember(returnStateKey) { mutableIntStateOf(returnSnapshot?.pageNum ?: 1) }
    var pageNum by pageNumState
    val noMoreState = remember(returnStateKey) { mutableStateOf(returnSnapshot?.noMore ?: false) }
    var noMore by noMoreState
    val billListState = remember(returnStateKey) {
        mutableStateOf(returnSnapshot?.billList ?: emptyList<Bill>())
    }
    var billList by billListState
    // Reset to false whenever select mode, wholesale mode, target or scene change, so the one-time
    // target preselection in applyInitialTargetSelection can run again.
    val initialTargetAppliedState = remember(selected, wholesale, targetId, sceneKeyParam) { mutableStateOf(false) }
    var initialTargetApplied by initialTargetAppliedState
    var showGoTopBtn by remember { mutableStateOf(false) }

    // Copies new route values into the local holders; the keyed remember calls above already reset
    // them, and this keeps them equal after recomposition.
    LaunchedEffect(selectedTypeParam, selectedParam, targetIdParam, wholesaleParam) {
        selectedType = selectedTypeParam
        selected = selectedParam
        targetId = targetIdParam
        wholesale = wholesaleParam
    }

    // In plain select mode the caller's ids win. This also runs on first composition, so in that
    // mode they replace ids restored from a snapshot.
    LaunchedEffect(selectedIdsParam, selected, wholesale) {
        if (selected && !wholesale) {
            selectedBillIds = selectedIdsParam.normalizeStockIds()
        }
    }

    // First load; it runs again when the route book, the target or reloadSignal changes.
    LaunchedEffect(bookIdParam, targetIdParam, reloadSignal) {
        // The sticky reload event is consumed here, so a reload requested while the page was away
        // takes effect once, even when a snapshot exists. Any positive reloadSignal forces a
        // reload in the same way.
        val manualReloadEvent = EventUtil.consumeSticky("book.stock.reload")
        val hasReturnSnapshot = returnSnapshot != null
        // A restored page keeps its list unless a reload was requested.
        val shouldReload = !hasReturnSnapshot || reloadSignal > 0 || manualReloadEvent != null

        // Restored page: nothing is fetched, but the host still gets the current count, filter
        // params and shared selection, so its state matches the restored list.
        if (!shouldReload) {
            emitBillsChange(billListState, updatedOnBillsChange, billList.size)
            emitStockParamChange(updatedOnStockParamChange, stockParamsState)
            emitShareList(billListState, selectedBillIdsState, updatedOnShareBillsChange)
            return@LaunchedEffect
        }

        // Must run before loading, because it may switch the selected book and replace stockParams
        // with the scene's params, which the first-page request then uses.
        selectRouteBookIfNeeded(
            bookIdParam,
            logger,
            routeModeParam,
            sceneKeyParam,
            targetIdState,
            stockContextInitializedState,
            currentBookIdState,
            memberRoleState,
            stockParamsState,
            searchTextState,
            updatedOnStockParamChange,
            stockConditionState
        )
        Uni.hideKeyboard()
        // Forced first page, with no spinner and no scroll reset.
        loadFirstPage(
            scope,
            isLoadingState,
            loadingMoreState,
            isRefreshingState,
            requestSerialState,
            pageNumState,
            stockParamsState,
            sceneKeyParam,
            searchTextState,
            currentBookIdState,
            updatedOnStockParamChange,
            listState,
            logger,
            stockConditionState,
            billListState,
            noMoreState,
            initialTargetAppliedState,
            selectedState,
            wholesaleState,
            targetIdState,
            selectedBillIdsState,
            updatedOnShareBillsChange,
            updatedOnBillsChange,
            showLoading = false, isRefresh = false, force = true, resetScroll = false
        )

    }

    // Watches scroll position and layout to drive the go-top button and infinite paging.
    LaunchedEffect(listState) {
        // Only the four values in StockScrollSnapshot are observed: first index, first offset,
        // last visible index (-1 when nothing is visible) and total items. distinctUntilChanged
        // drops repeats, so a change in the loading flags alone does not run the check below
        // again.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            StockScrollSnapshot(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                layoutInfo.totalItemsCount
            )
        }.distinctUntilChanged().collect { (firstVisibleIndex, _, lastVisibleIndex, totalItemsCount) ->
            showGoTopBtn = firstVisibleIndex > 0
            // Load the next page once the last item becomes visible.
            if (totalItemsCount > 0 && lastVisibleIndex >= totalItemsCount - 1 &&
                !isLoading && !isRefreshing && !loadingMore && !noMore
            ) {
                // totalItemsCount counts every LazyColumn item, including the footer and
                // empty-state rows. Example: with 20 bills and no footer there are 20 items, and
                // once index 19 is visible and no flag blocks, page pageNum + 1 is requested.
                // loadMore repeats these guards itself.
                loadMore(
                    scope = scope,
                    loading = isLoadingState,
                    loadingMore = loadingMoreState,
                    refreshing = isRefreshingState,
                    requestSerial = requestSerialState,
                    pageNum = pageNumState,
                    stockParams = stockParamsState,
                    sceneKey = sceneKeyParam,
                    bookRole = searchTextState,
                    currentBookId = currentBookIdState,
                    onStockParamsChange = updatedOnStockParamChange,
                    logger = logger,
                    stockCondition = stockConditionState,
                    billList = billListState,
                    noMore = noMoreState,
                    selectMode = selectedState,
                    wholesaleMode = wholesaleState,
                    selectedBillIds = selectedBillIdsState,
                    onShareBillsChange = updatedOnShareBillsChange,
                    onBillsChange = updatedOnBillsChange
                )
            }
        }
    }

    // Shared entry for every event that changes params: it hands the new params and all state
    // holders to reloadWithStockParams, which stores the params and forces the first page with the
    // scroll reset.
    fun reloadWith(params: StockFilterParams) = reloadWithStockParams(
        sceneKeyParam, stockParamsState, searchTextState, currentBookIdState, updatedOnStockParamChange, scope,
        isLoadingState, loadingMoreState, isRefreshingState, requestSerialState, pageNumState, listState, logger,
        stockConditionState, billListState, noMoreState, initialTargetAppliedState, selectedState, wholesaleState,
        targetIdState, selectedBillIdsState, updatedOnShareBillsChange, updatedOnBillsChange, params
    )

    // Each selection restarts from the first page and clears the search keyword.
    fun applyPersonSelection(selection: Any?) {
        val params = stockParamsState.value.copy(
            pageIndex = 1,
            getcarPersons = selection.toPersonFilterRefs(),
            search = ""
        )
        // The whole params object is compared, so a reload also happens when only pageIndex or
        // search differ. For example, after two loadMore calls pageIndex is 3, and choosing the
        // same persons again still reloads.
        if (params != stockParamsState.value) {
            reloadWith(params)
        }
    }

    fun applySortSelection(selection: Any?) {
        val sortValue = selection.asString()
        // A blank or non-text selection is ignored and keeps the current order.
        if (sortValue.isNotBlank()) {
            val params = stockParamsState.value.copy(pageIndex = 1, positive = sortValue, search = "")
            if (params != stockParamsState.value) {
                reloadWith(params)
            }
        }
    }

    fun applyFilterSelection(selection: Any?) {
        // All four lists are replaced; a key missing from the result map becomes an empty list and
        // clears that filter.
        val filterMap = selection.asMap().orEmpty()
        val params = stockParamsState.value.copy(
            pageIndex = 1,
            carports = filterMap["carports"].asStringList(),
            getcarChannels = filterMap["getcarChannels"].asStringList(),
            filters = filterMap["filters"].asStringList(),
            carLabels = filterMap["carLabels"].asStringList(),
            search = ""
        )
        if (params != stockParamsState.value) {
            reloadWith(params)
        }
    }

    fun applyBrandSelection(selection: Any?) {
        // A result that is not a map falls back to a default BrandFilterInfo. The brand text is
        // derived from it: brand "A" with series "B" gives "A B", and neither part gives "全部".
        val brandFilterInfo = selection.asMap()?.toBrandFilterInfo() ?: BrandFilterInfo()
        val params = stockParamsState.value.copy(
            pageIndex = 1,
            brand = brandFilterInfo.toCommonStockBrandText(),
            brandInfo = brandFilterInfo,
            search = ""
        )
        if (params != stockParamsState.value) {
            reloadWith(params)
        }
    }


    // Results of the person, sort, filter and brand pages, book changes and reload events
    DisposableEffect(returnStateKey, stockParamsState) {
        // Handlers are registered before the sticky results are consumed. A result fired while
        // this page was in the background is therefore applied once on return, and later results
        // arrive live.
        val personId = EventUtil.on(personEvent) { applyPersonSelection(it) }
        val sortId = EventUtil.on(sortEvent) { applySortSelection(it) }
        val filterId = EventUtil.on(filterEvent) { applyFilterSelection(it) }
        val brandId = EventUtil.on(brandEvent) { applyBrandSelection(it) }
        EventUtil.consumeSticky(personEvent)?.let { applyPersonSelection(it) }
        EventUtil.consumeSticky(sortEvent)?.let { applySortSelection(it) }
        EventUtil.consumeSticky(filterEvent)?.let { applyFilterSelection(it) }
        EventUtil.consumeSticky(brandEvent)?.let { applyBrandSelection(it) }
        // The new book's cached scene params are used when present, otherwise defaults.
        // currentBookId is written first, so the reload stores the params under the new book.
        val stopBookChange = getBookManagerService().onBookChange { bookId ->
            currentBookId = bookId
            reloadWith(readStockSceneParams(sceneKeyParam, bookId) ?: StockFilterParams())
        }
        // A reload asks for the book's shared params (another page's filter, e.g. 批量调价's cars, may have set them).
        val reloadId = EventUtil.on("book.stock.reload") { reloadWith(bookStockBillService.getStockParams().copyCommonStockParams()) }
        // stockParams is read when the event fires, so these reload page 1 with the params current
        // at that moment.
        val refreshId = EventUtil.on("book.stock.refresh") { reloadWith(stockParams) }
        val billRefreshId = EventUtil.on("book.stock.bill.refresh") { reloadWith(stockParams) }
        // A car saved new, changed or deleted (BillRefreshService's add / upt / del) shows at once.
        val addId = EventUtil.on("book.stock.bill.add") { reloadWith(stockParams) }
        val updateId = EventUtil.on("book.stock.bill.upt") { reloadWith(stockParams) }
        val deleteId = EventUtil.on("book.stock.bill.del") { reloadWith(stockParams) }
        // Receives each event name with its listener id, plus the book-change stopper, as this
        // effect's disposal result.
        StockEventDisposer(personEvent, personId, sortEvent, sortId, filterEvent, filterId, brandEvent, brandId, stopBookChange, reloadId, refreshId, billRefreshId, addId, updateId, deleteId)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                androidx.compose.ui.res.colorResource(
                    R.color.color_F0F0F0
                )
            )
    ) {
        // Recomputed on every recomposition from the current params; it supplies the chips shown
        // in the top bar.
        val activatedStockFilters = selectedFilters(stockParamsState)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    androidx.compose.ui.res.colorResource(
                        R.color.color_F0F0F0
                    )
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The trailing lambdas are, in order: search text edit, search submit, the person,
            // sort, filter and brand handlers, removal of one chip, and clearing all chips.
            StockTopBar(
                searchText,
                activatedStockFilters,
                sharePageFilterStyleParam,
                Modifier
                    .fillMaxWidth()
                    .background(
                        androidx.compose.ui.res.colorResource(
                            R.color.color_FFFFFF
                        )
                    ),
                { searchText = it },
                { keyword ->
                    searchText = keyword
                    // Submitting a search shows the spinner and scrolls back to the top; editing
                    // the text alone loads nothing.
                    loadFirstPage(
                        scope,
                        isLoadingState,
                        loadingMoreState,
                        isRefreshingState,
                        requestSerialState,
                        pageNumState,
                        stockParamsState,
                        sceneKeyParam,
                        searchTextState,
                        currentBookIdState,
                        updatedOnStockParamChange,
                        listState,
                        logger,
                        stockConditionState,
                        billListState,
                        noMoreState,
                        initialTargetAppliedState,
                        selectedState,
                        wholesaleState,
                        targetIdState,
                        selectedBillIdsState,
                        updatedOnShareBillsChange,
                        updatedOnBillsChange,
                        showLoading = true, isRefresh = false, force = true, resetScroll = true
                    )
                },
                {
                    // Each filter handler saves the return snapshot and opens its selector page;
                    // the choice comes back through that handler's event.
                    onGetcarPersonFilterClick(
                        scope, personEvent, stockParamsState, currentBookIdState, returnStateKey, listState,
                        stockConditionState, billListState, selectedBillIdsState, memberRoleState, noMoreState, pageNumState, updatedOnNavigate
                    )
                },
                {
                    onSortFilterClick(
                        sortEvent, stockConditionState, stockParamsState, returnStateKey, listState, billListState,
                        selectedBillIdsState, currentBookIdState, memberRoleState, noMoreState, pageNumState, updatedOnNavigate
                    )
                },
                {
                    onSearchFilterClick(
                        scope, filterEvent, stockConditionState, stockParamsState, billListState, returnStateKey, listState,
                        selectedBillIdsState, currentBookIdState, memberRoleState, noMoreState, pageNumState, updatedOnNavigate
                    )
                },
                {
                    onBrandFilterClick(
                        brandEvent, billListState, returnStateKey, listState, stockParamsState, stockConditionState,
                        selectedBillIdsState, currentBookIdState, memberRoleState, noMoreState, pageNumState, updatedOnNavigate
                    )
                },
                { filterItem ->
                    removeSelectedFilter(
                        stockParamsState,
                        sceneKeyParam,
                        searchTextState,
                        currentBookIdState,
                        updatedOnStockParamChange,
                        scope,
                        isLoadingState,
                        loadingMoreState,
                        isRefreshingState,
                        requestSerialState,
                        pageNumState,
                        listState,
                        logger,
                        stockConditionState,
                        billListState,
                        noMoreState,
                        initialTargetAppliedState,
                        selectedState,
                        wholesaleState,
                        targetIdState,
                        selectedBillIdsState,
                        updatedOnShareBillsChange,
                        updatedOnBillsChange,
                        filterItem
                    )
                },
                {
                    clearSelectedFilters(
                        stockParamsState,
                        sceneKeyParam,
                        searchTextState,
                        currentBookIdState,
                        updatedOnStockParamChange,
                        scope,
                        isLoadingState,
                        loadingMoreState,
                        isRefreshingState,
                        requestSerialState,
                        pageNumState,
                        listState,
                        logger,
                        stockConditionState,
                        billListState,
                        noMoreState,
                        initialTargetAppliedState,
                        selectedState,
                        wholesaleState,
                        targetIdState,
                        selectedBillIdsState,
                        updatedOnShareBillsChange,
                        updatedOnBillsChange
                    )
                }
            )
            // Pull-to-refresh reloads page one with isRefresh set and keeps the scroll position.
            Refresher(
                refreshing = isRefreshing,
                onRefresh = {
                    loadFirstPage(
                        scope,
                        isLoadingState,
                        loadingMoreState,
                        isRefreshingState,
                        requestSerialState,
                        pageNumState,
                        stockParamsState,
                        sceneKeyParam,
                        searchTextState,
                        currentBookIdState,
                        updatedOnStockParamChange,
                        listState,
                        logger,
                        stockConditionState,
                        billListState,
                        noMoreState,
                        initialTargetAppliedState,
                        selectedState,
                        wholesaleState,
                        targetIdState,
                        selectedBillIdsState,
                        updatedOnShareBillsChange,
                        updatedOnBillsChange,
                        showLoading = false, isRefresh = true, force = true, resetScroll = false
                    )
                },
                modifier = Modifier.weight(1f)
            ) {

                // The scroll state is hoisted so the paging watcher, the go-top button and the
                // return snapshot all share it.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // With no bills, a single row shows either the spinner or the empty message,
                    // depending on isLoading.
                    if (billList.isEmpty()) {
                        item {
                            StockEmptyState(
                                loading = isLoading,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    } else {
                        // Keys must be unique; loadMore merges pages with distinctBy on billId,
                        // which keeps them unique.
                        items(
                            items = billList,
                            key = { it.billId }
                        ) { currentBill ->
                            val billIndex = remember(billList, currentBill.billId) {
                                billList.indexOfFirst { candidateBill ->
                                    candidateBill.billId == currentBill.billId
                                }
                            }
                            // In wholesale mode every row counts as selected; otherwise a row is
                            // selected when its id is in selectedBillIds.
                            StockListItem(
                                item = currentBill,
                                memberRole = memberRole,
                                selectedMode = selected,
                                selected = wholesale || selectedBillIds.contains(
                                    currentBill.billId
                                ),
                                onClick = {
                                    when {
                                        // Wholesale hands one bill to the host and changes no
                                        // selection.
                                        wholesale -> {
                                            updatedOnItemClick.value(currentBill)
                                            updatedOnWholesalePick.value(currentBill)
                                        }

                                        selected -> {
                                            updatedOnItemClick.value(currentBill)
                                            // Toggles the tapped id on a normalized copy; for
                                            // example [4] with bill 4 tapped becomes [], and with
                                            // bill 7 tapped becomes [4, 7].
                                            selectedBillIds = selectedBillIds
                                                .normalizeStockIds()
                                                .toMutableList()
                                                .apply {
                                                    if (contains(currentBill.billId)) {
                                                        remove(currentBill.billId)
                                                    } else {
                                                        add(currentBill.billId)
                                                    }
                                                }
                                            // Runs after the write above, so the payload already
                                            // holds the new selection.
                                            emitShareList(
                                                billListState,
                                                selectedBillIdsState,
                                                updatedOnShareBillsChange
                                            )
                                        }

                                        else -> {
                                            // navigateChild saves the return snapshot first, so
                                            // coming back restores this list and its scroll
                                            // position.
                                            updatedOnItemClick.value(currentBill)
                                            // A car tapped in the list opens its page (onNormalBillClick's route).
                                            navigateChild(
                                                returnStateKey, listState, stockParamsState, stockConditionState, billListState, selectedBillIdsState, currentBookIdState,
                                                memberRoleState, noMoreState, pageNumState, updatedOnNavigate,
                                                "pages/book/car/create/create", mapOf("title" to "修改车辆", "bill" to currentBill, "billId" to currentBill.billId)
                                            )
                                        }
                                    }
                                }
                            )
                        }
                        // Footer: a spinner row while a page is loading, or the end text once
                        // noMore is set and bills exist.
                        if (loadingMore) {
                            item {
                                LoadMore(loading = true, loadingText = currentLoadingText(stockConditionState))
                            }
                        } else if (noMore && billList.isNotEmpty()) {
                            item {
                                LoadMore(loadingText = currentLoadingText(stockConditionState))
                            }
                        }
                    }
                }
            }
        }

        // The bottom padding adds the custom keyboard safe area, so the button stays above it.
        if (showGoTopBtn && billList.isNotEmpty()) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = customKeyboardSafeBottom + 70.dp)
                    .size(42.5.dp)
                    .clip(CircleShape)
                    .background(
                        androidx.compose.ui.res.colorResource(
                            R.color.color_FFFFFF
                        )
                    )
                    .clickable {
                        // Scrolls in the composition's scope; the scroll watcher then hides the
                        // button once index 0 is first.
                        scope.launch {
                            listState.animateScrollToItem(0)
                        }
                    }
            )
        }
    }

}

private fun readBookId(state: MutableState<Long>): Long = state.value

private fun writeBookId(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun readSearchText(state: MutableState<String>): String = state.value

internal fun readFilterParams(state: MutableState<StockFilterParams>): StockFilterParams = state.value

internal fun readCondition(state: MutableState<StockCondition>): StockCondition = state.value

private fun readSearchInput(state: MutableState<String>): String = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSearchQuery(state: MutableState<String>): String = state.value

private fun readInitialized(state: MutableState<Boolean>): Boolean = state.value

private fun writeInitialized(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readTargetBillId(state: MutableState<Long>): Long = state.value

private fun writeTargetBillId(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun readSelectionLocked(state: MutableState<Boolean>): Boolean = state.value

private fun writeSelectionLocked(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun readBills(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun readSelectedIds(state: MutableState<List<Long>>): List<Long> = state.value

private fun readAwaiting(state: MutableState<Boolean>): Boolean = state.value

private fun writeAwaiting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun writeRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeHasMore(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEndReached(state: MutableState<Boolean>): Boolean = state.value

private fun writeEndReached(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFirstLoad(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstLoad(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readPageIndex(state: MutableIntState): Int = state.intValue

private fun readRequestSerial(state: MutableState<Long>): Long = state.value

private fun writeRequestSerial(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun readHandled(state: MutableState<Boolean>): Boolean = state.value

private fun writeHandled(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Increments and returns the new serial; from 0 the first call returns 1. In-flight requests
 * accept only that newest value.
 */
internal fun nextRequestSerial(state: MutableState<Long>): Long {
  writeRequestSerial(state, readRequestSerial(state) + 1)
  return readRequestSerial(state)
}

/**
 * Captures everything needed to resume: params (copied), condition, bills, selected ids, book id,
 * the text in searchState (memberRoleState in the calls shown), the end flag, the page number, and
 * the scroll index and offset. StockComponent reads it back through PageReturnStateStore.take with
 * the same key.
 */
private fun saveReturnState(
  sceneKey: String,
  listState: LazyListState,
  filterState: MutableState<StockFilterParams>,
  conditionState: MutableState<StockCondition>,
  billsState: MutableState<List<Bill>>,
  selectedIdsState: MutableState<List<Long>>,
  bookIdState: MutableState<Long>,
  searchState: MutableState<String>,
  endReachedState: MutableState<Boolean>,
  pageState: MutableIntState,
) {
  // The lists are taken with toList, so later writes to the holders leave the snapshot as it was.
  PageReturnStateStore.put(
    sceneKey,
    CommonStockReturnSnapshot(
      readFilterParams(filterState).copyCommonStockParams(),
      readCondition(conditionState),
      readBills(billsState).toList(),
      readSelectedIds(selectedIdsState).toList(),
      readBookId(bookIdState),
      readSearchText(searchState),
      readEndReached(endReachedState),
      readPageIndex(pageState),
      listState.firstVisibleItemIndex,
      listState.firstVisibleItemScrollOffset,
    ),
  )
}

/**
 * Every navigation away from the list goes through here, so the snapshot is saved before the host
 * callback runs. Without it, a later composition with this key finds no snapshot and loads page
 * one again.
 */
internal fun navigateChild(
  sceneKey: String,
  listState: LazyListState,
  filterState: MutableState<StockFilterParams>,
  conditionState: MutableState<StockCondition>,
  billsState: MutableState<List<Bill>>,
  selectedIdsState: MutableState<List<Long>>,
  bookIdState: MutableState<Long>,
  searchState: MutableState<String>,
  endReachedState: MutableState<Boolean>,
  pageState: MutableIntState,
  navigateState: State<(String, Map<String, Any?>) -> Unit>,
  path: String,
  args: Map<String, Any?>,
) {
  saveReturnState(
    sceneKey = sceneKey,
    listState = listState,
    filterState = filterState,
    conditionState = conditionState,
    billsState = billsState,
    selectedIdsState = selectedIdsState,
    bookIdState = bookIdState,
    searchState = searchState,
    endReachedState = endReachedState,
    pageState = pageState,
  )
  readNavigateCallback(navigateState)(path, args)
}

private fun selectedFilters(filterState: MutableState<StockFilterParams>): List<StockSelectedFilterItem> {
  return buildStockSelectedFilters(readFilterParams(filterState))
}

/**
 * The single place where filter params change. The local holder gets a copy, the search text
 * follows params.search, the service's shared params are edited in place, and the scene cache
 * stores another copy under the current book. The copies matter because StockFilterParams has
 * mutable fields: without them, an in-place edit of the service object would also change the cache
 * or the holder.
 */
internal fun applyStockParams(
  sceneKey: String,
  filterState: MutableState<StockFilterParams>,
  searchState: MutableState<String>,
  bookIdState: MutableState<Long>,
  callbackState: State<(StockFilterParams) -> Unit>,
  params: StockFilterParams,
  notify: Boolean = true,
) {
  setFilterParamsState(filterState, params.copyCommonStockParams())
  setSecondTextState(searchState, params.search)
  bookStockBillService.editStockParams { it.applyCommonStockParamsFrom(params) }
  writeStockSceneParams(sceneKey, readBookId(bookIdState), readFilterParams(filterState))
  // loadMore and selectRouteBookIfNeeded pass false, so paging and book setup do not call the host
  // callback.
  if (notify) {
    readFilterParamsCallback(callbackState)(readFilterParams(filterState).copyCommonStockParams())
  }
}

/**
 * Applies default params first, then reads the condition again from the service.
 */
private fun resetStockParams(
  sceneKey: String,
  filterState: MutableState<StockFilterParams>,
  searchState: MutableState<String>,
  bookIdState: MutableState<Long>,
  callbackState: State<(StockFilterParams) -> Unit>,
  conditionState: MutableState<StockCondition>,
  notify: Boolean = true,
) {
  applyStockParams(
    sceneKey = sceneKey,
    filterState = filterState,
    searchState = searchState,
    bookIdState = bookIdState,
    callbackState = callbackState,
    params = StockFilterParams(),
    notify = notify,
  )
  setConditionState(conditionState, bookStockBillService.getStockCondition())
}

/**
 * The second entry is the end-of-list text; the longer wording is chosen when the condition's
 * nomoreInDate flag is set.
 */
private fun currentLoadingText(conditionState: MutableState<StockCondition>): List<String> = if (
  readCondition(conditionState).nomoreInDate
) {
  listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
} else {
  listOf("正在拼命拉取...", "-- 没有更多了 --")
}

/**
 * Reports only the count, which defaults to the current list size.
 */
internal fun emitBillsChange(
  billsState: MutableState<List<Bill>>,
  callbackState: State<(StockBillsChangePayload) -> Unit>,
  count: Int = readBills(billsState).size,
) {
  readBillsChangeCallback(callbackState)(StockBillsChangePayload(count = count))
}

internal fun emitStockParamChange(
  callbackState: State<(StockFilterParams) -> Unit>,
  filterState: MutableState<StockFilterParams>,
) {
  readFilterParamsCallback(callbackState)(readFilterParams(filterState).copyCommonStockParams())
}

/**
 * Shared bills keep list order, not selection order, and ids missing from the list drop out; for
 * example bills 1, 2, 3 with ids [3, 1, 9] give bills 1 and 3. The same payload goes to the host
 * callback and to the global "sharebills-list" event.
 */
private fun emitShareList(
  billsState: MutableState<List<Bill>>,
  selectedIdsState: MutableState<List<Long>>,
  callbackState: State<(StockStockShareBillsPayload) -> Unit>,
  bills: List<Bill> = readBills(billsState),
  selectedIds: List<Long> = readSelectedIds(selectedIdsState),
) {
  val list = bills.filter { selectedIds.contains(it.billId) }
  val payload = StockStockShareBillsPayload(list = list)
  readShareBillsCallback(callbackState)(payload)
  EventUtil.fire(
    "sharebills-list",
    mapOf(
      "type" to payload.type,
      "list" to payload.list,
    ),
  )
}

// Preselects the target bill when it is in the loaded list; runs only once.
internal fun applyInitialTargetSelection(
  handledState: MutableState<Boolean>,
  initializedState: MutableState<Boolean>,
  selectionLockedState: MutableState<Boolean>,
  targetBillIdState: MutableState<Long>,
  selectedIdsState: MutableState<List<Long>>,
  billsState: MutableState<List<Bill>>,
  shareCallbackState: State<(StockStockShareBillsPayload) -> Unit>,
  bills: List<Bill>,
) {
  // All four must hold: not handled yet, initialized, not locked, and a real target, where -1
  // means none.
  if (!readHandled(handledState) && readInitialized(initializedState) &&
    !readSelectionLocked(selectionLockedState) && readTargetBillId(targetBillIdState) != -1L
  ) {
    // Replaces any earlier selection with the target alone.
    if (bills.any { it.billId == readTargetBillId(targetBillIdState) }) {
      setIdListState(selectedIdsState, listOf(readTargetBillId(targetBillIdState)))
      emitShareList(
        billsState = billsState,
        selectedIdsState = selectedIdsState,
        callbackState = shareCallbackState,
        bills = bills,
        selectedIds = listOf(readTargetBillId(targetBillIdState)),
      )
    }
    // Marked handled even when the target is absent, so a target found only on a later page is not
    // preselected.
    writeHandled(handledState, true)
  }
}

// Drops selected ids whose bills are no longer in the list.
internal fun syncCommonStockSelectedIds(
  initializedState: MutableState<Boolean>,
  selectionLockedState: MutableState<Boolean>,
  selectedIdsState: MutableState<List<Long>>,
  billsState: MutableState<List<Bill>>,
  shareCallbackState: State<(StockStockShareBillsPayload) -> Unit>,
  bills: List<Bill>,
) {
  // Nothing is pruned when the selection is empty or the flags block it.
  if (readInitialized(initializedState) && !readSelectionLocked(selectionLockedState)) {
    val existing = readSelectedIds(selectedIdsState)
    if (existing.isNotEmpty()) {
      // Example: selected [5, 9] with bills 9 and 12 loaded becomes [9], and a new share payload
      // goes out; an unchanged list emits nothing.
      val validIds = bills.map { it.billId }.toSet()
      val newIds = existing.filter { it in validIds }
      if (newIds != existing) {
        setIdListState(selectedIdsState, newIds)
        emitShareList(
          billsState = billsState,
          selectedIdsState = selectedIdsState,
          callbackState = shareCallbackState,
          bills = bills,
          selectedIds = newIds,
        )
      }
    }
  }
}

private fun ignoreBill(@Suppress("UNUSED_PARAMETER") it: Bill) = Unit

private fun ignoreShareBillsPayload(@Suppress("UNUSED_PARAMETER") it: StockStockShareBillsPayload) = Unit

private fun ignoreBillsChangePayload(@Suppress("UNUSED_PARAMETER") it: StockBillsChangePayload) = Unit

private fun ignoreBillSelection(@Suppress("UNUSED_PARAMETER") it: Bill) = Unit

private fun ignoreFilterParams(@Suppress("UNUSED_PARAMETER") it: StockFilterParams) = Unit

private fun ignoreBoolean(@Suppress("UNUSED_PARAMETER") value: Boolean) = Unit

private fun ignoreUnit() = Unit

private fun ignoreEvent(@Suppress("UNUSED_PARAMETER") name: String, @Suppress("UNUSED_PARAMETER") params: Map<String, Any?>) = Unit

/**
 * Fetches the page after pageNum and appends it. Flag guards stop overlapping fetches, a serial
 * discards results superseded by a newer request, and the page counter and end flag change only on
 * success.
 */
private fun loadMore(
	scope: kotlinx.coroutines.CoroutineScope,
	loading: androidx.compose.runtime.MutableState<Boolean>,
	refreshing: androidx.compose.runtime.MutableState<Boolean>,
	loadingMore: androidx.compose.runtime.MutableState<Boolean>,
	noMore: androidx.compose.runtime.MutableState<Boolean>,
	pageNum: androidx.compose.runtime.MutableIntState,
	requestSerial: androidx.compose.runtime.MutableState<Long>,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	sceneKey: String,
	bookRole: androidx.compose.runtime.MutableState<String>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	onStockParamsChange: androidx.compose.runtime.State<(StockFilterParams) -> Unit>,
	logger: Logger,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	selectMode: androidx.compose.runtime.MutableState<Boolean>,
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	onBillsChange: androidx.compose.runtime.State<(StockBillsChangePayload) -> Unit>,
) {
	// Checked again here because callers test the flags earlier and the state may have changed
	// since.
	if (readLoading(loading) || readRefreshing(refreshing) || readLoading(loadingMore) || readEndReached(noMore)) return
	val nextPage = readPageIndex(pageNum) + 1
	val requestId = nextRequestSerial(requestSerial)
	writeLoading(loadingMore, true)
	// Writes the requested page into the params without notifying the host, so the shared service
	// params and the scene cache record the page being fetched.
	applyStockParams(sceneKey, stockParams, bookRole, currentBookId, onStockParamsChange, readFilterParams(stockParams).copy(pageIndex = nextPage), notify = false)
	scope.launch {
		try {
			// The fetch runs on the IO dispatcher; the state writes after it happen back in the
			// launching scope.
			val result = withContext(Dispatchers.IO) { loadMoreResult(nextPage) }
			// Any later call of nextRequestSerial makes this result stale, and it is then dropped
			// without touching state.
			if (requestId != readRequestSerial(requestSerial)) return@launch
			setConditionState(stockCondition, result.condition)
			val incoming = result.list
			// An empty page leaves the list as it is.
			if (incoming.isNotEmpty()) {
				// Keep the latest copy of each bill while preserving the list order.
				val merged =
					(readBills(billList) + incoming)
						.asReversed()
						.distinctBy { it.billId }
						.asReversed()
				// Example of the merge above: [1, 2, 3] plus incoming [3, 4] gives [1, 2, 3, 4],
				// holding the incoming copy of 3. The whole list is then sorted locally by the
				// current sort label, so fetched rows can move among the loaded ones.
				val sorted = merged.applyCommonStockLocalSort(readFilterParams(stockParams).positive)
				setBillsState(billList, sorted)
				// Pruning runs only when the first flag is true and the second false, which here
				// are the select and wholesale modes.
				syncCommonStockSelectedIds(selectMode, wholesaleMode, selectedBillIds, billList, onShareBillsChange, sorted)
				emitBillsChange(billList, onBillsChange, sorted.size)
			}
			// The page counter advances even for an empty page; on failure it stays, so the next
			// trigger asks for the same page again.
			setIntState(pageNum, nextPage)
			// A short page ends paging even without lastPage; for example, pageSize 20 with 12
			// rows sets noMore.
			val reachedEnd = incoming.size < result.pageSize
			writeEndReached(noMore, result.lastPage || reachedEnd)
		} catch (error: Throwable) {
			// Errors from superseded requests are not logged.
			if (requestId == readRequestSerial(requestSerial)) {
				logger.error("[CommonStock] loadMore error", error.message ?: "")
			}
		} finally {
			// Only the current request clears loadingMore; otherwise a stale request would clear
			// the flag while the newer fetch is still running.
			if (requestId == readRequestSerial(requestSerial)) writeLoading(loadingMore, false)
		}
	}
}

/**
 * Prepares the book context before the first load. It switches to a positive route book when that
 * differs from the current one, copies the current book id and role into state, and loads the
 * filter params again when not yet initialized or when the book changed.
 */
private fun selectRouteBookIfNeeded(
	routeBookId: Long,
	logger: Logger,
	routeMode: Boolean,
	sceneKey: String,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	hasRouted: androidx.compose.runtime.MutableState<Boolean>,
	currentBookState: androidx.compose.runtime.MutableState<Long>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	stockParamsState: androidx.compose.runtime.MutableState<StockFilterParams>,
	roleFilter: androidx.compose.runtime.MutableState<String>,
	onStockParamsChange: androidx.compose.runtime.State<(StockFilterParams) -> Unit>,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
) {
	// An explicit positive route id wins; 0 means no book switch is requested.
	val targetBookId = routeBookId.takeIf { it > 0L } ?: 0L
	// Zero or a negative id never switches books.
	if (targetBookId > 0L && targetBookId != bookManagerService.getCurrentBookId()) {
		val changed = bookManagerService.selectBook(targetBookId)
		logger.info("[CommonStock] route book changed=$changed bookId=$targetBookId routeMode=$routeMode")
	}
	val currentBookId = bookManagerService.getCurrentBookId()
	// Example: restored with book 5 while the manager is on 5 keeps the restored params; if the
	// manager is on 8, the params for book 8 are loaded or reset.
	val needReload = !readInitialized(hasRouted) || readBookId(currentBookState) != currentBookId
	writeBookId(currentBookState, currentBookId)
	val role = bookManagerService.getBook().bookRole
	// The role is refreshed on every call, even when the params are kept.
	setFirstTextState(bookRole, role.ifBlank { "成员" })
	// Stored scene params win over defaults, and both paths skip the host callback; only the reset
	// path reads the condition again.
	if (needReload) {
		val stored = readStockSceneParams(sceneKey, currentBookId)
		if (stored != null) applyStockParams(sceneKey, stockParamsState, roleFilter, currentBookState, onStockParamsChange, stored, notify = false) else
			resetStockParams(sceneKey, stockParamsState, roleFilter, currentBookState, onStockParamsChange, stockCondition, notify = false)
		writeInitialized(hasRouted, true)
	}
}

/**
 * Forwards each holder, in the order received, to loadFirstPage after storing the params.
 */
internal fun reloadWithStockParams(
	sceneKey: String,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	onStockParamsChange: androidx.compose.runtime.State<(StockFilterParams) -> Unit>,
	scope: kotlinx.coroutines.CoroutineScope,
	loading: androidx.compose.runtime.MutableState<Boolean>,
	refreshing: androidx.compose.runtime.MutableState<Boolean>,
	loadingMore: androidx.compose.runtime.MutableState<Boolean>,
	requestSerial: androidx.compose.runtime.MutableState<Long>,
	pageNum: androidx.compose.runtime.MutableIntState,
	listState: LazyListState,
	logger: Logger,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	selectMode: androidx.compose.runtime.MutableState<Boolean>,
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	hasRoutedBook: androidx.compose.runtime.MutableState<Boolean>,
	routeLoaded: androidx.compose.runtime.MutableState<Boolean>,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	onBillsChange: androidx.compose.runtime.State<(StockBillsChangePayload) -> Unit>,
	params: StockFilterParams,
	forceFirstPage: Boolean = false,
) {
	// The params are applied with page 1, and the host is notified before the load starts.
	applyStockParams(sceneKey, stockParams, bookRole, currentBookId, onStockParamsChange, params.copy(pageIndex = 1))
	// The first page is always forced and scrolled back to the top.
	loadFirstPage(scope, loading, refreshing, loadingMore, requestSerial, pageNum, stockParams, sceneKey, bookRole, currentBookId, onStockParamsChange, listState, logger, stockCondition, billList, selectMode, wholesaleMode, hasRoutedBook, routeLoaded, routeBookState, selectedBillIds, onShareBillsChange, onBillsChange, showLoading = false, isRefresh = false, force = true, resetScroll = true)
}

/**
 * Fetches contacts on the IO dispatcher behind the global loading indicator, then opens the
 * multi-contact page with all contacts and the persons already chosen.
 */
private fun onGetcarPersonFilterClick(
    scope: CoroutineScope,
    personEvent: String,
    stockParams: MutableState<StockFilterParams>,
    currentBookId: MutableState<Long>,
    returnStateKey: String,
    listState: LazyListState,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    selectedBillIds: MutableState<List<Long>>,
    memberRole: MutableState<String>,
    noMore: MutableState<Boolean>,
    pageNum: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    scope.launch {
        Uni.showLoading()
        // The indicator is hidden in finally, on success and failure alike.
        val contacts = try {
            withContext(Dispatchers.IO) { getcarPersonContacts() }
        } catch (error: Exception) {
            // A failed fetch opens nothing and reports nothing.
            return@launch
        } finally {
            Uni.hideLoading()
        }
        // The person event serves as both event and callbackId; its result reaches
        // applyPersonSelection.
        navigateChild(
            returnStateKey, listState, stockParams, stockCondition, billList, selectedBillIds, currentBookId, memberRole, noMore, pageNum, latestOnNavigate,
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title" to "选择收车人",
                "itemList" to contacts.map { mapOf("name" to it.name, "userId" to it.userId) },
                "curList" to stockParams.value.getcarPersons.map { mapOf("name" to it.name, "userId" to it.userId) },
                "event" to personEvent,
                "callbackId" to personEvent,
                "bookId" to currentBookId.value
            )
        )
    }
}

/**
 * Opens the sort selector with the current sort label as its value.
 */
private fun onSortFilterClick(
    sortEvent: String,
    stockCondition: MutableState<StockCondition>,
    stockParams: MutableState<StockFilterParams>,
    returnStateKey: String,
    listState: LazyListState,
    billList: MutableState<List<Bill>>,
    selectedBillIds: MutableState<List<Long>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String>,
    noMore: MutableState<Boolean>,
    pageNum: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // Keeps the condition's order, limited to the known labels.
    val sortValue = stockCondition.value.positive.filter { it in STOCK_SORT_OPTIONS }
    navigateChild(
        returnStateKey, listState, stockParams, stockCondition, billList, selectedBillIds, currentBookId, memberRole, noMore, pageNum, latestOnNavigate,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择排序方式",
            // Fall back to the full option list when the condition lists none of them.
            "list" to sortValue.ifEmpty { STOCK_SORT_OPTIONS },
            "value" to stockParams.value.positive,
            "event" to sortEvent,
            "callbackId" to sortEvent
        )
    )
}

/**
 * Top-bar button with a text label and a down arrow; the press background appears only when
 * showPressEffect is true.
 */
@Composable
internal fun StockTopBarButton(
    text: String,
    modifier: Modifier = Modifier,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    showPressEffect: Boolean = false,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A quick tap may not show a pressed state, so this flag holds the highlight for 100 ms after
    // each click.
    var isTapPressing by remember { mutableStateOf(false) }
    // Keep the tap feedback visible briefly, then clear it
    LaunchedEffect(isTapPressing) {
        if (isTapPressing) {
            delay(100)
            isTapPressing = false
        }
    }
    // Either a held press from the interaction source or a recent tap shows the highlight.
    val showPressed = showPressEffect && (isPressed || isTapPressing)
    val bgColor = if (showPressed) colorResource(R.color.color_pressed) else Color.Transparent
    val handleClick = {
        isTapPressing = true
        onClick()
    }
    // The font size is the display service's scaled value for 13.
    val textSize = getDisplayService().getFontSize(13f).sp
    val downColorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    // indication is null, so the background colour is the only press feedback.
    Row(
        modifier = modifier
            .height(35.dp)
            .clip(pressedShape)
            .background(bgColor, pressedShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = handleClick
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = textSize,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = downColorFilter
        )
    }
}

/**
 * Chip for one active filter; tapping it calls onRemove.
 */
@Composable
internal fun StockSelectedChip(
    item: StockSelectedFilterItem,
    onRemove: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .padding(horizontal = 10.dp)
            .clickable(onClick = onRemove),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.displayText(),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp),
            colorFilter = ColorFilter.tint(colorResource(id = R.color.color_333333))
        )
    }
}

/**
 * List row: the bill card, a toggle icon at the right in select mode, and a divider.
 */
@Composable
internal fun StockListItem(
    item: Bill,
    memberRole: String,
    selectedMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd
        ) {
            StockItemBig(
                item = item,
                selected = selectedMode && selected,
                // Bill's own role first, then the given member role, then a generic label
                memberRole = item.bookRole.ifBlank { memberRole.ifBlank { "成员" } },
                modifier = Modifier.fillMaxWidth()
            )
            // The toggle shows the row's state only in select mode; outside that mode nothing on
            // the row marks selection.
            if (selectedMode) {
                Image(
                    painter = painterResource(id = if (selected) R.drawable.toggle_red else R.drawable.toggle_gray),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 30.dp)
                        .size(22.dp)
                )
            }
        }
        DividerLine()
    }
}

/**
 * The only row shown when there are no bills: a spinner while loading, otherwise the no-data image
 * and text.
 */
@Composable
internal fun StockEmptyState(
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 60.dp)
                    .size(32.dp),
                color = colorResource(id = R.color.color_C40000),
                strokeWidth = 3.dp
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 40.dp)
                    .size(140.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "暂无库存车辆",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_DCDCDC),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
        }
    }
}

/**
 * Selected ids come from the first non-empty list among "selectedIds", "selectedIdsParam" and
 * "selectedBillIds". A missing targetId becomes -1, and a missing bookId becomes 0, which
 * StockComponent reads as "use the current book".
 */
private fun Map<String, Any?>.toCommonStockRouteState(): CommonStockRouteState {
    val selectedIds = this["selectedIds"].asLongList()
        .ifEmpty { this["selectedIdsParam"].asLongList() }
        .ifEmpty { this["selectedBillIds"].asLongList() }
    return CommonStockRouteState(
        selectedType = this["selectedType"].asString(),
        selected = this["selected"].asBoolean(),
        targetId = this["targetId"].asLong(-1L),
        bookId = this["bookId"].asLong(),
        wholesale = this["wholesale"].asBoolean(),
        selectedIds = selectedIds
    )
}

/**
 * A nested map or JSON string under "params", "param" or "data" is used when present, checked in
 * that order; otherwise the map itself is used.
 */
private fun Map<String, Any?>.unwrapCommonStockRouteParams(): Map<String, Any?> {
    return this["params"].asMap()
        ?: this["param"].asMap()
        ?: this["data"].asMap()
        ?: this
}

/**
 * Keeps each positive id once, in first-seen order; for example [3, 0, 3, -1, 7] gives [3, 7].
 */
private fun List<Long>.normalizeStockIds(): List<Long> {
    val result = mutableListOf<Long>()
    forEach { id ->
        if (id > 0L && !result.contains(id)) {
            result.add(id)
        }
    }
    return result
}

/**
 * Gives no key for a blank scene or a non-positive book, which turns off both cache reads and
 * writes; for example ("s", 12) gives "s:12".
 */
private fun stockSceneCacheKey(sceneKey: String, bookId: Long): String? {
    return sceneKey
        .takeIf { it.isNotBlank() && bookId > 0L }
        ?.let { "$it:$bookId" }
}

/**
 * Returns a copy, so callers may change it without changing the cache.
 */
private fun readStockSceneParams(sceneKey: String, bookId: Long): StockFilterParams? {
    val key = stockSceneCacheKey(sceneKey, bookId) ?: return null
    return stockSceneParamsCache[key]?.copyCommonStockParams()
}

private fun writeStockSceneParams(sceneKey: String, bookId: Long, params: StockFilterParams) {
    val key = stockSceneCacheKey(sceneKey, bookId) ?: return
    stockSceneParamsCache[key] = params.copyCommonStockParams()
}

// Most frequent car type among the bills; ties go to 私家车, then 卡车货车
internal fun resolveStockCarType(bills: List<Bill>): String {
    var privateCount = 0
    var cardCount = 0
    var motoCount = 0
    // Any type other than the two named ones counts as 私家车, blank included.
    bills.forEach { bill ->
        when (bill.carType) {
            "卡车货车" -> cardCount++
            "摩托车" -> motoCount++
            else -> privateCount++
        }
    }
    // Example: 卡车货车, 摩托车 and one other type give counts of 1, 1 and 1; neither condition holds, so
    // 私家车 wins.
    return when {
        cardCount > privateCount && cardCount >= motoCount -> "卡车货车"
        motoCount > privateCount && motoCount > cardCount -> "摩托车"
        else -> "私家车"
    }
}

/**
 * Chip order is fixed: brand, persons, sort, filters, channels, labels, carports.
 */
private fun buildStockSelectedFilters(params: StockFilterParams): List<StockSelectedFilterItem> {
    val items = mutableListOf<StockSelectedFilterItem>()
    // "全部" or a blank brand means no brand filter.
    if (params.brand != "全部" && params.brand.isNotBlank()) {
        items.add(StockSelectedFilterItem(type = "车辆品牌", text = params.brand))
    }
    if (params.getcarPersons.isNotEmpty()) {
        items.add(StockSelectedFilterItem(type = "收车人", persons = params.getcarPersons))
    }
    // The default label, which applyCommonStockLocalSort's else branch also handles, shows no
    // chip; any other label, even a blank one, does.
    if (params.positive != "收车日期从近到远") {
        items.add(StockSelectedFilterItem(type = "排序方式", text = params.positive))
    }
    if (params.filters.isNotEmpty()) {
        items.add(StockSelectedFilterItem(type = "筛选", texts = params.filters))
    }
    if (params.getcarChannels.isNotEmpty()) {
        items.add(StockSelectedFilterItem(type = "收车渠道", texts = params.getcarChannels))
    }
    if (params.carLabels.isNotEmpty()) {
        items.add(StockSelectedFilterItem(type = "车辆标签", texts = params.carLabels))
    }
    if (params.carports.isNotEmpty()) {
        items.add(StockSelectedFilterItem(type = "车库位置", texts = params.carports))
    }
    return items
}

/**
 * Keys are strings compared lexically, so dates order correctly only when written with zero
 * padding. Blank keys sort first in ascending order and last in descending order. Labels not
 * listed, including "收车日期从近到远", sort by getCarDate with the newest first.
 */
internal fun List<Bill>.applyCommonStockLocalSort(positive: String): List<Bill> {
    return when (positive) {
        "成本价从低到高" -> sortedBy { it.allCost.value }
        "成本价从高到低" -> sortedByDescending { it.allCost.value }
        "收车日期从远到近" -> sortedBy { it.getCarDate.commonStockDateKey() }
        "首次上牌日期从近到远" -> sortedByDescending { it.firstLicenceDate.commonStockLicenceDateKey() }
        "首次上牌日期从远到近" -> sortedBy { it.firstLicenceDate.commonStockLicenceDateKey() }
        else -> sortedByDescending { it.getCarDate.commonStockDateKey() }
    }
}

/**
 * Slashes become dashes, and the dash placeholders become blank; for example " 2021/03/05 " gives
 * "2021-03-05".
 */
private fun String.commonStockDateKey(): String {
    val trimmed = trim()
    val normalized = trimmed.replace("/", "-")
    return if (normalized.isBlank() || trimmed == "----/--/--" || trimmed == "----/--") {
        ""
    } else {
        normalized
    }
}

/**
 * Month-only dates get day 01 so they compare with full dates, so "2020/06" becomes "2020-06-01";
 * "新车未上牌" becomes blank.
 */
private fun String.commonStockLicenceDateKey(): String {
    val normalized = commonStockDateKey()
    if (normalized.isBlank() || normalized == "新车未上牌") {
        return ""
    }
    return if (normalized.length == 7) "$normalized-01" else normalized
}

/**
 * Display text for the brand filter; it is "全部" when both parts are blank, which
 * buildStockSelectedFilters treats as no filter.
 */
private fun BrandFilterInfo.toCommonStockBrandText(): String {
    return when {
        brand.isNotBlank() && series.isNotBlank() -> "$brand $series"
        brand.isNotBlank() -> brand
        series.isNotBlank() -> series
        else -> "全部"
    }
}

/**
 * Copies with new brand and person objects, so the result shares none of them with the receiver;
 * other fields come over as copy carries them.
 */
private fun StockFilterParams.copyCommonStockParams(): StockFilterParams {
    return copy(
        brandInfo = BrandFilterInfo(
            brandInfo.brand,
            brandInfo.carBrandId,
            brandInfo.series,
            brandInfo.carSeriesId
        ),
        getcarPerson = PersonFilterRef(getcarPerson.name, getcarPerson.userId),
        getcarPersons = getcarPersons.map { PersonFilterRef(it.name, it.userId) },
        hechePersons = hechePersons.map { PersonFilterRef(it.name, it.userId) }
    )
}

/**
 * Writes the listed fields of source onto this object in place, rebuilding the brand and person
 * objects; applyStockParams uses it to update the service's shared params without replacing the
 * object.
 */
private fun StockFilterParams.applyCommonStockParamsFrom(source: StockFilterParams) {
    pageIndex = source.pageIndex
    brand = source.brand
    brandInfo = BrandFilterInfo(
        source.brandInfo.brand,
        source.brandInfo.carBrandId,
        source.brandInfo.series,
        source.brandInfo.carSeriesId
    )
    location = source.location
    carport = source.carport
    carports = source.carports
    getcarChannel = source.getcarChannel
    getcarChannels = source.getcarChannels
    customerSources = source.customerSources
    payAccounts = source.payAccounts
    items = source.items
    filter = source.filter
    filters = source.filters
    getcarPerson = PersonFilterRef(source.getcarPerson.name, source.getcarPerson.userId)
    getcarPersons = source.getcarPersons.map { PersonFilterRef(it.name, it.userId) }
    hechePersons = source.hechePersons.map { PersonFilterRef(it.name, it.userId) }
    churus = source.churus
    reports = source.reports
    profits = source.profits
    carLabels = source.carLabels
    saletype = source.saletype
    loan = source.loan
    links = source.links
    kaipiaos = source.kaipiaos
    positive = source.positive
    search = source.search
    dateType = source.dateType
    startDate = source.startDate
    endDate = source.endDate
    startInuseDate = source.startInuseDate
    endInuseDate = source.endInuseDate
}

private fun Bill.commonStockRenderKey(index: Int): String {
    val clickFlag = if (click) "1" else "0"
    return "${bookId}_${billId}_${index}_${carVIN}_${licenseNumber}_${carSystem}_$clickFlag"
}

/**
 * Coerces route and event payloads into a string-keyed map. Maps get string keys and converted
 * values, JSON objects and JSON text are parsed, scalars give null, and any other object goes
 * through toFieldMap; invalid JSON text gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to toJsonValue(value) }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        is Number, is Boolean, is CharSequence -> null
        else -> toFieldMap()
    }
}

/**
 * Text is split on commas, bars and spaces, and parts that are not whole numbers are dropped; for
 * example "3, 5|x" gives [3, 5]. Lists and JSON arrays drop non-numeric entries.
 */
private fun Any?.asLongList(): List<Long> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asLongOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asLongOrNull() }
        is String -> split(",", "|", " ").mapNotNull { part ->
            part.trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
        }
        else -> listOfNotNull(asLongOrNull())
    }
}

/**
 * Blank entries are always dropped. Text in brackets is tried as a JSON array first, and other
 * text is split on commas and bars, so "a, b|c" gives [a, b, c]. A single scalar gives a one-item
 * list.
 */
private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is Collection<*> -> mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is Array<*> -> mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is String -> {
            val trimmed = trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Bracketed text that is not valid JSON is split on delimiters instead
                runCatching {
                    JSONArray(trimmed).toListValue().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
                }.getOrElse {
                    split(",", "|").mapNotNull { part -> part.trim().takeIf { it.isNotBlank() } }
                }
            } else {
                split(",", "|").mapNotNull { part -> part.trim().takeIf { it.isNotBlank() } }
            }
        }
        else -> listOfNotNull(asString().takeIf { it.isNotBlank() })
    }
}

/**
 * Accepts a list, a JSON array or a single map of persons; entries that are not maps, or that lack
 * both name and id, are skipped.
 */
private fun Any?.toPersonFilterRefs(): List<PersonFilterRef> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap()?.toPersonFilterRef() }
        is Collection<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
        is Array<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
        else -> asMap()?.let { listOfNotNull(it.toPersonFilterRef()) } ?: emptyList()
    }
}

private fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef? {
    val name = this["name"].asString()
    // "userId" takes precedence, "id" is the fallback
    val userId = this["userId"].asLong(this["id"].asLong())
    // Example: {"name": "", "id": "12"} gives a person with id 12, while an entry with a blank
    // name and no positive id is dropped.
    if (name.isBlank() && userId <= 0L) return null
    return PersonFilterRef(name, userId)
}

/**
 * Ids are kept as text; numbers are turned into their string form, and other types become blank.
 */
private fun Map<String, Any?>.toBrandFilterInfo(): BrandFilterInfo {
    return BrandFilterInfo(
        this["brand"].asString(),
        this["carBrandId"].asString(),
        this["series"].asString(),
        this["carSeriesId"].asString()
    )
}

/**
 * Only strings, numbers and booleans convert; for example 12 gives "12", while a map gives the
 * default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * A number is true when it is non-zero after toInt, so 0.5 gives false. Text is true only for
 * "true", "1" or "yes" in any letter case, with spaces trimmed. Null and other types give the
 * default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase(Locale.ROOT)
            text == "true" || text == "1" || text == "yes"
        }
        else -> defaultValue
    }
}

/**
 * Falls back to the default when the value is neither a number nor whole-number text.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return asLongOrNull() ?: defaultValue
}

/**
 * Numbers are truncated by toLong, so 3.9 gives 3; text must be a whole number, so "3.9" gives
 * null.
 */
private fun Any?.asLongOrNull(): Long? {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull()
        else -> null
    }
}
