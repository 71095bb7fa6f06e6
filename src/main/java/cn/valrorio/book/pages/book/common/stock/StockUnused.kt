/*
 * Handles the stock bill list: a tap on a bill either changes the selection, hands the bill to the
 * wholesale callback or opens the edit page. A composable sets up the list, paging and selection
 * state for a book. A disposable-effect helper wires selection, book-change and reload events to
 * handlers that reset or restore the params and load the first page. A refresher body draws the
 * bills with a load-more row. Most helpers take the same long set of state holders from their
 * caller and pass them on unchanged, so all of them share that state by reference. Each restart
 * function forwards its arguments to the composable of the same name without the prefix.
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

// Declarations of another version of the stock page that nothing calls (left out of the build).

private fun onBillClick(
	selectMode: androidx.compose.runtime.MutableState<Boolean>,
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	onWholesaleCar: androidx.compose.runtime.State<(Bill) -> Unit>,
	channel: androidx.compose.runtime.MutableState<String>,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onBillSelected: androidx.compose.runtime.State<(Bill) -> Unit>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	sceneKey: String,
	listState: LazyListState,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	navSelectMode: androidx.compose.runtime.MutableState<Boolean>,
	pageNum: androidx.compose.runtime.MutableIntState,
	onNavigate: androidx.compose.runtime.State<(String, Map<String, Any?>?) -> Unit>,
	bill: Bill,
) {
	// In select mode the tap only changes the selection and the edit page is not opened; the
	// return keeps the two paths apart.
	if (isSelectMode(selectMode)) {
		onSelectedBillClick(wholesaleMode, onWholesaleCar, channel, routeBookState, selectedBillIds, onBillSelected, billList, onShareBillsChange, bill)
		return
	}
	onNormalBillClick(sceneKey, listState, stockParams, stockCondition, billList, selectedBillIds, currentBookId, bookRole, navSelectMode, pageNum, onNavigate, bill)
}

/**
 * Opens the vehicle edit route, titled as modifying a vehicle with the bill attached, and gives
 * navigateChild the list, filter, paging and role state along with the route.
 */
private fun onNormalBillClick(
	sceneKey: String,
	listState: LazyListState,
	stockParams: androidx.compose.runtime.MutableState<StockFilterParams>,
	stockCondition: androidx.compose.runtime.MutableState<StockCondition>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	currentBookId: androidx.compose.runtime.MutableState<Long>,
	bookRole: androidx.compose.runtime.MutableState<String>,
	navSelectMode: androidx.compose.runtime.MutableState<Boolean>,
	pageNum: androidx.compose.runtime.MutableIntState,
	onNavigate: androidx.compose.runtime.State<(String, Map<String, Any?>?) -> Unit>,
	bill: Bill,
) {
	// Hides any open keyboard before leaving the list.
	Uni.hideKeyboard()
	navigateChild(
		sceneKey,
		listState,
		stockParams,
		stockCondition,
		billList,
		selectedBillIds,
		currentBookId,
		bookRole,
		navSelectMode,
		pageNum,
		onNavigate,
		"pages/book/car/create/create",
		mapOf("title" to "修改车辆", "bill" to bill),
	)
}

/**
 * Selection path for a tapped bill: wholesale hand-off, channel price check, then a single- or
 * multi-select toggle and share-list update.
 */
private fun onSelectedBillClick(
	wholesaleMode: androidx.compose.runtime.MutableState<Boolean>,
	onWholesaleCar: androidx.compose.runtime.State<(Bill) -> Unit>,
	channel: androidx.compose.runtime.MutableState<String>,
	routeBookState: androidx.compose.runtime.MutableState<Long>,
	selectedBillIds: androidx.compose.runtime.MutableState<List<Long>>,
	onBillSelected: androidx.compose.runtime.State<(Bill) -> Unit>,
	billList: androidx.compose.runtime.MutableState<List<Bill>>,
	onShareBillsChange: androidx.compose.runtime.State<(StockStockShareBillsPayload) -> Unit>,
	bill: Bill,
) {
	Uni.hideKeyboard()
	// Wholesale mode comes first: the bill goes to the wholesale callback and a wholesale-car
	// event carrying it is fired, and the selection is left untouched.
	if (isWholesaleMode(wholesaleMode)) {
		wholesaleCarCallback(onWholesaleCar).invoke(bill)
		EventUtil.fire("wholesale-car", mapOf("car" to bill))
		return
	}
	// For the 微店 channel a bill with a blank externalBiddingPrice cannot be selected; a toast asks
	// for an online or offline shop price and the selection stays as it was.
	if (channelOf(channel) == "微店" && bill.externalBiddingPrice.isBlank()) {
		Uni.showToast("请填写线上店铺标价或线下店铺标价")
		return
	}
	// Read once; both branches build a new list instead of changing this one.
	val current = selectedBillIdsOf(selectedBillIds)
	// When routeBookId is -1 the tap toggles the bill in a multi-selection, otherwise it is single
	// select. With [3, 5] selected, multi mode turns a tap on 5 into [3] and a tap on 7 into [3,
	// 5, 7]; single mode turns a tap on 5 into [] and a tap on 7 into [7].
	val next =
		if (routeBookIdOf(routeBookState) == -1L) {
			if (current.contains(bill.billId)) current.filterNot { it == bill.billId } else current + bill.billId
		} else {
			if (current.contains(bill.billId)) emptyList() else listOf(bill.billId)
		}
	// The new list is stored before the callback and before emitShareList, and the ids for the
	// share list are read back from state, so the shared bills match the updated selection.
	setSelectedBillIds(selectedBillIds, next)
	selectedBillCallback(onBillSelected).invoke(bill)
	emitShareList(billList, selectedBillIds, onShareBillsChange, selectedIds = selectedBillIdsOf(selectedBillIds))
}


/**
 * Holds the stock list state for one book: filter params and condition, loaded bills, loading,
 * refreshing, empty, error and no-more flags, the page counter, the member role and the selected
 * bill ids.
 */
@Composable
fun StockComponent(
    bookId: Long?,
    returnStateKey: String,
    returnListState: LazyListState?,
    onShareBillsChange: ((StockStockShareBillsPayload) -> Unit)? = null,
    mine: Boolean?,
    onBillsChange: ((StockBillsChangePayload) -> Unit)? = null
) {
    // Recreated when bookId changes; a null bookId is stored as -1.
    val currentBookId = remember(bookId) { mutableStateOf(bookId ?: -1L) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Stable references for async callbacks.
    val latestOnShareBills = rememberUpdatedState(onShareBillsChange)
    // Same as the share callback above: the newest onBillsChange stays reachable from work that
    // outlives this composition pass, and a null callback stays null.
    val latestOnBillsChange = rememberUpdatedState(onBillsChange)

    val stockCondition = remember {
        mutableStateOf(StockCondition())
    }
    // Saved through StockFilterParams.Saver, so the filter survives recreation of the activity,
    // unlike the plain remember states in this function, which start fresh.
    val stockParams = rememberSaveable(stateSaver = StockFilterParams.Saver) {
        mutableStateOf(StockFilterParams())
    }

    val billList = remember { mutableStateOf<List<Bill>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val isEmpty = remember { mutableStateOf(false) }
    val hasError = remember { mutableStateOf(false) }
    val noMore = remember { mutableStateOf(false) }
    val pageNum = remember { mutableIntStateOf(1) }
    val memberRole = remember { mutableStateOf(ROLE_TEAM_MEMBER) }
    val selectedBillIds = remember { mutableStateOf<List<Long>>(emptyList()) }


    // Starts a new search with a fresh StockFilterParams holding only the collection-date,
    // nearest-first sort and the keyword, so every other filter goes back to its default before
    // reloadWithStockParams runs.
    fun resetForSearch(keyword: String) {
        reloadWithStockParams(
            StockFilterParams(
                positive = "收车日期从近到远",
                query = keyword
            )
        )
    }


}


// Stock screen helpers: the disposable effect that wires events and book changes,
// the handlers those events call, and the refresher content that draws the bill list
// with its load-more row.

// Subscribes to the selection events, applies pending sticky selections, and listens for
// book changes and stock reload/refresh events until the effect is disposed.
fun DisposableEffectScope.registerStockListeners(
    personEvent: String,
    sortEvent: String,
    filterEvent: String,
    brandEvent: String,
    filterParamsState: MutableState<StockFilterParams>,
    sceneKey: String,
    searchText: MutableState<String>,
    bookIdState: MutableState<Long>,
    onParamsChanged: State<(StockFilterParams) -> Unit>,
    scope: CoroutineScope,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    listState: LazyListState,
    logger: Logger?,
    errorState: MutableState<String?>,
    reloadSignal: MutableState<Boolean>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    keywordState: MutableState<String?>,
    emptyState: MutableState<Boolean>,
    pageLoadedFlag: State<Boolean>,
    refreshFlag: State<Boolean>,
    roleLabel: MutableState<String>
): DisposableEffectResult {
    // Each of the four selection events is routed to its apply function with the full state set
    // and the payload; the returned id is kept so onDispose can remove exactly this handler.
    val personId = EventUtil.on(personEvent) { value ->
        applyPersonSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, value
        )
    }
    val sortId = EventUtil.on(sortEvent) { value ->
        applySortSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, value
        )
    }
    val filterId = EventUtil.on(filterEvent) { value ->
        applyFilterSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, value
        )
    }
    val brandId = EventUtil.on(brandEvent) { value ->
        applyBrandSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, value
        )
    }
    // After subscribing, each event's consumeSticky result is checked once; a non-null value goes
    // through the same apply function a live event uses, in person, sort, filter, brand order.
    val stickyPerson = EventUtil.consumeSticky(personEvent)
    if (stickyPerson != null) {
        applyPersonSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, stickyPerson
        )
    }
    val stickySort = EventUtil.consumeSticky(sortEvent)
    if (stickySort != null) {
        applySortSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, stickySort
        )
    }
    val stickyFilter = EventUtil.consumeSticky(filterEvent)
    if (stickyFilter != null) {
        applyFilterSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, stickyFilter
        )
    }
    val stickyBrand = EventUtil.consumeSticky(brandEvent)
    if (stickyBrand != null) {
        applyBrandSelection(
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, scope,
            pageState, hasMoreState, totalState, loadingState, pageNumberState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, stickyBrand
        )
    }
    // A book change reloads the list for the new book; onBookChange returns a remover function,
    // which onDispose calls.
    val removeBookListener = getBookManagerService().onBookChange { bookId ->
        onBookChangeLoad(
            sceneKey, bookIdState, roleLabel, filterParamsState, searchText, onParamsChanged,
            errorState, scope, pageState, hasMoreState, totalState, loadingState, pageNumberState,
            listState, logger, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, bookId
        )
    }
    // The three list events differ only in their handler: reload also emits the current params
    // first, while refresh and bill refresh just load the first page.
    val reloadId = EventUtil.on("book.stock.reload") { payload ->
        onStockReload(
            onParamsChanged, filterParamsState, scope, pageState, hasMoreState, totalState,
            loadingState, pageNumberState, sceneKey, searchText, bookIdState, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, payload
        )
    }
    val refreshId = EventUtil.on("book.stock.refresh") { payload ->
        onStockRefresh(
            scope, pageState, hasMoreState, totalState, loadingState, pageNumberState,
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, payload
        )
    }
    val billRefreshId = EventUtil.on("book.stock.bill.refresh") { payload ->
        onBillRefresh(
            scope, pageState, hasMoreState, totalState, loadingState, pageNumberState,
            filterParamsState, sceneKey, searchText, bookIdState, onParamsChanged, listState, logger,
            errorState, reloadSignal, filterSelectState, brandSelectState, personSelectState,
            sortSelectState, keywordState, emptyState, pageLoadedFlag, refreshFlag, payload
        )
    }
    // Undoes all eight registrations made above; each off passes the id its own on returned.
    return onDispose {
        EventUtil.off(personEvent, personId)
        EventUtil.off(sortEvent, sortId)
        EventUtil.off(filterEvent, filterId)
        EventUtil.off(brandEvent, brandId)
        removeBookListener()
        EventUtil.off("book.stock.reload", reloadId)
        EventUtil.off("book.stock.refresh", refreshId)
        EventUtil.off("book.stock.bill.refresh", billRefreshId)
    }
}

/**
 * Switches the list to a new book: stores the id, sets the role label, restores the params stored
 * for this scene and book or resets them, then loads page one. The params step runs before
 * loadFirstPage, so the first request uses the new book's filters.
 */
fun onBookChangeLoad(
    sceneKey: String,
    bookIdState: MutableState<Long>,
    roleLabel: MutableState<String>,
    filterParamsState: MutableState<StockFilterParams>,
    searchText: MutableState<String>,
    onParamsChanged: State<(StockFilterParams) -> Unit>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    listState: LazyListState,
    logger: Logger?,
    reloadSignal: MutableState<Boolean>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    keywordState: MutableState<String?>,
    emptyState: MutableState<Boolean>,
    pageLoadedFlag: State<Boolean>,
    refreshFlag: State<Boolean>,
    bookId: Long
) {
    // Stored first, so every helper later handed bookIdState in this call sees the new book.
    setBookId(bookIdState, bookId)
    // The role is read from the book manager's current book; a blank role is shown as the member
    // label 成员.
    val role = getBookManagerService().book.bookRole
    setRoleLabel(roleLabel, if (role.isBlank()) "成员" else "$role")
    // Looked up by scene key and the new book id; null means nothing was stored for that pair, and
    // the params are reset instead.
    val sceneParams = readStockSceneParams(sceneKey, bookId)
    if (sceneParams != null) {
        applyStockParams(
            sceneKey,
            filterParamsState,
            searchText,
            bookIdState,
            onParamsChanged,
            sceneParams,
            false
        )
    } else {
        resetStockParams(
            sceneKey,
            filterParamsState,
            searchText,
            bookIdState,
            onParamsChanged,
            errorState,
            false
        )
    }
    // Called with the default trailing arguments, unlike onStockReload, which adds true, and
    // onStockPullRefresh, which sets fromRefresher.
    loadFirstPage(
        scope,
        pageState,
        hasMoreState,
        totalState,
        loadingState,
        pageNumberState,
        filterParamsState,
        sceneKey,
        searchText,
        bookIdState,
        onParamsChanged,
        listState,
        logger,
        errorState,
        reloadSignal,
        filterSelectState,
        brandSelectState,
        personSelectState,
        sortSelectState,
        keywordState,
        emptyState,
        pageLoadedFlag,
        refreshFlag
    )
}

/**
 * Handler for book.stock.reload; payload is not read.
 */
fun onStockReload(
    onParamsChanged: State<(StockFilterParams) -> Unit>,
    filterParamsState: MutableState<StockFilterParams>,
    scope: CoroutineScope,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    sceneKey: String,
    searchText: MutableState<String>,
    bookIdState: MutableState<Long>,
    listState: LazyListState,
    logger: Logger?,
    errorState: MutableState<String?>,
    reloadSignal: MutableState<Boolean>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    keywordState: MutableState<String?>,
    emptyState: MutableState<Boolean>,
    pageLoadedFlag: State<Boolean>,
    refreshFlag: State<Boolean>,
    payload: Any?
) {
    // The current params are emitted before the load starts, so params listeners are told about
    // the filter the reload uses.
    emitStockParamChange(onParamsChanged, filterParamsState)
    loadFirstPage(
        scope,
        pageState,
        hasMoreState,
        totalState,
        loadingState,
        pageNumberState,
        filterParamsState,
        sceneKey,
        searchText,
        bookIdState,
        onParamsChanged,
        listState,
        logger,
        errorState,
        reloadSignal,
        filterSelectState,
        brandSelectState,
        personSelectState,
        sortSelectState,
        keywordState,
        emptyState,
        pageLoadedFlag,
        refreshFlag,
        true
    )
}

/**
 * Reloads page one with the params as they stand; payload is not read and no params change is
 * emitted.
 */
fun onStockRefresh(
    scope: CoroutineScope,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    filterParamsState: MutableState<StockFilterParams>,
    sceneKey: String,
    searchText: MutableState<String>,
    bookIdState: MutableState<Long>,
    onParamsChanged: State<(StockFilterParams) -> Unit>,
    listState: LazyListState,
    logger: Logger?,
    errorState: MutableState<String?>,
    reloadSignal: MutableState<Boolean>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    keywordState: MutableState<String?>,
    emptyState: MutableState<Boolean>,
    pageLoadedFlag: State<Boolean>,
    refreshFlag: State<Boolean>,
    payload: Any?
) {
    loadFirstPage(
        scope,
        pageState,
        hasMoreState,
        totalState,
        loadingState,
        pageNumberState,
        filterParamsState,
        sceneKey,
        searchText,
        bookIdState,
        onParamsChanged,
        listState,
        logger,
        errorState,
        reloadSignal,
        filterSelectState,
        brandSelectState,
        personSelectState,
        sortSelectState,
        keywordState,
        emptyState,
        pageLoadedFlag,
        refreshFlag
    )
}

/**
 * Same load as onStockRefresh, run for the bill refresh event; payload is not read.
 */
fun onBillRefresh(
    scope: CoroutineScope,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    filterParamsState: MutableState<StockFilterParams>,
    sceneKey: String,
    searchText: MutableState<String>,
    bookIdState: MutableState<Long>,
    onParamsChanged: State<(StockFilterParams) -> Unit>,
    listState: LazyListState,
    logger: Logger?,
    errorState: MutableState<String?>,
    reloadSignal: MutableState<Boolean>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    keywordState: MutableState<String?>,
    emptyState: MutableState<Boolean>,
    pageLoadedFlag: State<Boolean>,
    refreshFlag: State<Boolean>,
    payload: Any?
) {
    loadFirstPage(
        scope,
        pageState,
        hasMoreState,
        totalState,
        loadingState,
        pageNumberState,
        filterParamsState,
        sceneKey,
        searchText,
        bookIdState,
        onParamsChanged,
        listState,
        logger,
        errorState,
        reloadSignal,
        filterSelectState,
        brandSelectState,
        personSelectState,
        sortSelectState,
        keywordState,
        emptyState,
        pageLoadedFlag,
        refreshFlag
    )
}

/**
 * Only updates the text field state; no load is started here.
 */
fun onSearchTextChange(searchTextState: MutableState<String>, text: String) {
    setSearchText(searchTextState, text)
}

// Only resets and reloads when the keyword differs from the current search filter.
fun onStockSearch(
    filterParamsState: MutableState<StockFilterParams>,
    sceneKey: String,
    searchText: MutableState<String>,
    bookIdState: MutableState<Long>,
    onParamsChanged: State<(StockFilterParams) -> Unit>,
    scope: CoroutineScope,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    listState: LazyListState,
    logger: Logger?,
    errorState: MutableState<String?>,
    reloadSignal: MutableState<Boolean>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    keywordState: MutableState<String?>,
    emptyState: MutableState<Boolean>,
    pageLoadedFlag: State<Boolean>,
    refreshFlag: State<Boolean>,
    keyword: String
) {
    // Compares with the search stored in the params, not with the text box. With a stored search
    // of abc, submitting abc returns without a reload, while abd resets and reloads.
    if (keyword != stockFilterParams(filterParamsState).search) {
        resetForSearch(
            sceneKey,
            filterParamsState,
            searchText,
            bookIdState,
            onParamsChanged,
            scope,
            pageState,
            hasMoreState,
            totalState,
            loadingState,
            pageNumberState,
            listState,
            logger,
            errorState,
            reloadSignal,
            filterSelectState,
            brandSelectState,
            personSelectState,
            sortSelectState,
            keywordState,
            emptyState,
            pageLoadedFlag,
            refreshFlag,
            keyword
        )
    }
}

/**
 * Pull-to-refresh entry; it names fromRefresher = true, whereas onStockRefresh and onBillRefresh
 * leave the trailing argument out.
 */
fun onStockPullRefresh(
    scope: CoroutineScope,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    filterParamsState: MutableState<StockFilterParams>,
    sceneKey: String,
    searchText: MutableState<String>,
    bookIdState: MutableState<Long>,
    onParamsChanged: State<(StockFilterParams) -> Unit>,
    listState: LazyListState,
    logger: Logger?,
    errorState: MutableState<String?>,
    reloadSignal: MutableState<Boolean>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    keywordState: MutableState<String?>,
    emptyState: MutableState<Boolean>,
    pageLoadedFlag: State<Boolean>,
    refreshFlag: State<Boolean>
) {
    loadFirstPage(
        scope,
        pageState,
        hasMoreState,
        totalState,
        loadingState,
        pageNumberState,
        filterParamsState,
        sceneKey,
        searchText,
        bookIdState,
        onParamsChanged,
        listState,
        logger,
        errorState,
        reloadSignal,
        filterSelectState,
        brandSelectState,
        personSelectState,
        sortSelectState,
        keywordState,
        emptyState,
        pageLoadedFlag,
        refreshFlag,
        fromRefresher = true
    )
}

/**
 * With an empty bill list it draws StockEmptyState at full size and returns before the LazyColumn,
 * so neither the load-more row nor the trailing item is shown. Otherwise each bill is a keyed row,
 * followed by the load-more row and an empty trailing item.
 */
@Composable
fun BoxScope.stockRefresherContent(
    listState: LazyListState,
    billsState: MutableState<List<Bill>>,
    filterSelectState: MutableState<String?>,
    brandSelectState: MutableState<String?>,
    personSelectState: MutableState<List<Int>>,
    sortSelectState: MutableState<String?>,
    totalState: State<Int>,
    loadingMoreState: MutableState<Boolean>,
    pagingState: MutableState<Boolean>,
    loadingTextState: State<String?>,
    errorTextState: State<String?>,
    sceneKey: String,
    pageState: MutableState<Int>,
    loadingCondition: MutableState<StockCondition>,
    reloadState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    pageNumberState: MutableIntState,
    refreshFlag: State<Boolean>,
    emptyState: MutableState<Boolean>,
    isLoadingMoreState: MutableState<Boolean>
) {
    if (stockBills(billsState).isEmpty()) {
        StockEmptyState(empty = isStockEmpty(emptyState), modifier = Modifier.fillMaxSize())
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState
    ) {
        // Read once inside the list content, so the rows and their keys come from the same list.
        val bills = stockBills(billsState)
        // LazyColumn needs every key to be unique, so a bill's render key must never equal another
        // bill's key or either constant key used below.
        itemsIndexed(
            items = bills,
            key = ::billRenderKey
        ) { _, bill: Bill ->
            billItem(
                bill = bill,
                loadingText = loadingTextState,
                errorText = errorTextState,
                sceneKey = sceneKey,
                pageValue = pageState,
                loadingGroup = loadingCondition,
                reloadSignal = reloadState,
                refreshFlag = refreshFlag,
                billListState = billsState,
                listState = listState,
                pagingState = pagingState,
                loadingMoreState = loadingMoreState,
                totalState = totalState,
                hasMoreState = hasMoreState,
                pageNumberState = pageNumberState,
                filterSelectState = filterSelectState,
                brandSelectState = brandSelectState,
                personSelectState = personSelectState,
                sortSelectState = sortSelectState
            )
        }
        // Fixed key, so the load-more row keeps its identity while bills are added above it.
        item(key = STOCK_LOAD_MORE_KEY) {
            LoadMore(
                pagingState = isLoadingMore(isLoadingMoreState),
                hasMore = hasMoreData(hasMoreState),
                loadingText = currentLoadingText(loadingCondition),
                topPadding = 0.dp
            )
        }
        // Empty trailing item with its own key, placed after the load-more row.
        item(
            key = STOCK_BOTTOM_SPACE_KEY,
            content = {  }
        )
    }
}

/**
 * Has the (index, item) shape that itemsIndexed expects for key, so it is passed as a function
 * reference; the key itself comes from commonStockRenderKey with the index.
 */
fun billRenderKey(index: Int, bill: Bill): Any = bill.commonStockRenderKey(index)

/**
 * Launches the animation and returns at once; the scroll stops if scope is cancelled.
 */
fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

/**
 * Keys of the two trailing list items; they share one key space with the bill render keys.
 */
private const val STOCK_LOAD_MORE_KEY: String = "stock_load_more"
private const val STOCK_BOTTOM_SPACE_KEY: String = "stock_bottom_space"

/**
 * Hides the keyboard on each call, then forwards the new text.
 */
private fun searchTextChanged(
    onSearchTextChange: (String) -> Unit,
    newText: String
) {
    Uni.hideKeyboard()
    onSearchTextChange(newText)
}

/**
 * Hides the keyboard before handing the query to onSearch.
 */
private fun searchSubmitted(
    onSearch: (String) -> Unit,
    query: String
) {
    Uni.hideKeyboard()
    onSearch(query)
}

/**
 * Forwards the chosen filter item unchanged.
 */
private fun stockTopBarFilterSelected(
    onSelectedFilterChange: (StockSelectedFilterItem) -> Unit,
    item: StockSelectedFilterItem
) {
    onSelectedFilterChange(item)
}


// Filter params remembered per scene and book
private val stockSceneParamsCache = mutableMapOf<String, StockFilterParams>()


/**
 * Forwards its four arguments unchanged to Stock, in the same order.
 */
@Composable
internal fun restartStock(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    Stock(params, modifier, onBack, onNavigate)
}

/**
 * Forwards its four arguments unchanged to BookCommonStockStockPage, in the same order.
 */
@Composable
internal fun restartBookCommonStockStockPage(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    BookCommonStockStockPage(params, modifier, onBack, onNavigate)
}

@Composable
internal fun restartStockTopBarButton(text: String, modifier: Modifier, width: Dp, height: Dp, shape: RoundedCornerShape, enabled: Boolean, onClick: () -> Unit) {
    StockTopBarButton(text, modifier, width, height, shape, enabled, onClick)
}

@Composable
internal fun restartStockSelectedChip(item: StockSelectedFilterItem, onRemove: () -> Unit) {
    StockSelectedChip(item, onRemove)
}

@Composable
internal fun restartStockListItem(bill: Bill, text: String, selected: Boolean, selectable: Boolean, onClick: () -> Unit) {
    StockListItem(bill, text, selected, selectable, onClick)
}

/**
 * Passes loading as the first argument of StockEmptyState.
 */
@Composable
internal fun restartStockEmptyState(loading: Boolean, modifier: Modifier) {
    StockEmptyState(loading, modifier)
}

@Composable
internal fun restartCommonStockPage(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    CommonStockPage(params, modifier, onBack, onNavigate)
}

@Composable
internal fun restartCommonStockPageBuilder(params: Map<String, Any>, modifier: Modifier, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    CommonStockPageBuilder(params, modifier, onBack, onNavigate)
}

@Composable
internal fun restartStockComponent(keyword: String, loading: Boolean, firstTime: Long, secondTime: Long, firstFlag: Boolean, secondFlag: Boolean, label: String, thirdFlag: Boolean, bills: List<Bill>, count: Int, modifier: Modifier, onBillClick: (Bill) -> Unit, onShareBills: (StockStockShareBillsPayload) -> Unit, onBillsChange: (StockBillsChangePayload) -> Unit, onBillLongClick: (Bill) -> Unit, onFilterChange: (StockFilterParams) -> Unit, onTextChange: (String) -> Unit, onBack: () -> Unit, onNavigate: (String, Map<String, Any?>) -> Unit) {
    StockComponent(keyword, loading, firstTime, secondTime, firstFlag, secondFlag, label, thirdFlag, bills, count, modifier, onBillClick, onShareBills, onBillsChange, onBillLongClick, onFilterChange, onTextChange, onBack, onNavigate)
}

@Composable
internal fun restartStockTopBar(title: String, filters: List<StockSelectedFilterItem>, showFilters: Boolean, modifier: Modifier, onFilterRemove: (StockSelectedFilterItem) -> Unit, onSearchChange: (String) -> Unit, onFirstAction: () -> Unit, onSecondAction: () -> Unit, onThirdAction: () -> Unit, onFourthAction: () -> Unit, onFilterClick: (StockSelectedFilterItem) -> Unit, onFifthAction: () -> Unit) {
    StockTopBar(title, filters, showFilters, modifier, onFilterRemove, onSearchChange, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onFilterClick, onFifthAction)
}

