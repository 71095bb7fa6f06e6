package cn.valrorio.book.pages.book.common.stock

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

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
    // Every argument that shapes which bills are shown goes into the key. Two mounts with equal
    // arguments share a saved snapshot, and changing any of them starts from a fresh one. For
    // example, scene "a", book 3, target -1, type "", false, false gives
    // "common-stock|a|3|-1||false|false".
    val returnStateKey = remember(
        sceneKeyParam,
        bookIdParam,
        targetIdParam,
        selectedTypeParam,
        selectedParam,
        wholesaleParam
    ) {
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
    val returnSnapshot = remember(returnStateKey) {
        // A value stored under this key must be a CommonStockReturnSnapshot or nothing. Any other
        // type makes this cast throw. A null result means a fresh page.
        PageReturnStateStore.take(returnStateKey) as CommonStockReturnSnapshot?
    }
    // Event names are scoped by the return key so that results from a filter or sort page reach
    // only the list instance that opened it.
    val personEvent = remember(returnStateKey) { "$returnStateKey|person" }
    val sortEvent = remember(returnStateKey) { "$returnStateKey|sort" }
    val filterEvent = remember(returnStateKey) { "$returnStateKey|filter" }
    val brandEvent = remember(returnStateKey) { "$returnStateKey|brand" }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(
        initialFirstVisibleItemIndex = returnSnapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = returnSnapshot?.listOffset ?: 0
    )
    val customKeyboardSafeBottom = customKeyboardSafeAreaBottom()
    val updatedOnItemClick = rememberUpdatedState(onItemClick)
    val updatedOnShareBillsChange = rememberUpdatedState(onShareBillsChange)
    val updatedOnBillsChange = rememberUpdatedState(onBillsChange)
    val updatedOnWholesalePick = rememberUpdatedState(onWholesalePick)
    val updatedOnStockParamChange = rememberUpdatedState(onStockParamChange)
    val updatedOnNavigate = rememberUpdatedState(onNavigate)

    var selectedType by remember(selectedTypeParam) { mutableStateOf(selectedTypeParam) }
    var currentBookId by remember(
        bookIdParam,
        returnStateKey
    ) {
        // The restored book wins. Otherwise a positive bookIdParam is used, and 0 or a negative
        // value falls back to the manager's current book.
        mutableStateOf(
            returnSnapshot?.currentBookId ?: if (bookIdParam > 0L) {
                bookIdParam
            } else {
                getBookManagerService().currentBookId
            }
        )
    }
    var memberRole by remember(returnStateKey) {
        mutableStateOf(
            returnSnapshot?.memberRole
                ?: getBookManagerService().book.bookRole.ifBlank { "成员" }
        )
    }
    var targetId by remember(targetIdParam) { mutableStateOf(targetIdParam) }
    var selected by remember(selectedParam) { mutableStateOf(selectedParam) }
    var wholesale by remember(wholesaleParam) { mutableStateOf(wholesaleParam) }
    // Params come first from the restored snapshot, then from the params saved for this scene and
    // book, then from defaults. Because this is re-keyed on currentBookId, switching books drops
    // the restored params and reads that book's saved ones.
    var stockParams by remember(currentBookId, sceneKeyParam) {
        mutableStateOf(
            returnSnapshot?.stockParams?.copyCommonStockParams()
                ?: readStockSceneParams(sceneKeyParam, currentBookId)
                    ?: StockFilterParams().copyCommonStockParams()
        )
    }
    var stockCondition by remember(returnStateKey) {
        mutableStateOf(
            returnSnapshot?.stockCondition ?: getBookStockBillService().stockCondition
        )
    }
    // This is remembered without a key, so it keeps its first value even when stockParams is
    // rebuilt for another book or scene.
    var searchText by remember { mutableStateOf(stockParams.search) }
    // A restored page counts as already initialised, so the route-book selection can skip its
    // setup on return.
    var stockContextInitialized by remember(returnStateKey) { mutableStateOf(returnSnapshot != null) }
    var selectedBillIds by remember(returnStateKey) {
        mutableStateOf(
            returnSnapshot?.selectedBillIds ?: selectedIdsParam.normalizeStockIds()
        )
    }

    var isLoading by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Each load reads this counter through a lambda. It is passed to every loader so that a
    // response arriving after a newer request can be told apart.
    var requestSerial by remember { mutableStateOf(0L) }
    var pageNum by remember(returnStateKey) { mutableIntStateOf(returnSnapshot?.pageNum ?: 1) }
    var noMore by remember(returnStateKey) { mutableStateOf(returnSnapshot?.noMore ?: false) }
    var billList by remember(returnStateKey) {
        mutableStateOf(returnSnapshot?.billList ?: emptyList<Bill>())
    }
    // This flag is re-keyed on selected, wholesale, targetId and the scene key, so any change to
    // them resets it to false and lets the first-page load apply the initial target again.
    var initialTargetApplied by remember(selected, wholesale, targetId, sceneKeyParam) { mutableStateOf(false) }
    var showGoTopBtn by remember { mutableStateOf(false) }

    LaunchedEffect(selectedTypeParam, selectedParam, targetIdParam, wholesaleParam) {
        selectedType = selectedTypeParam
        selected = selectedParam
        targetId = targetIdParam
        wholesale = wholesaleParam
    }

    // The external id list replaces the local selection only in multi-select mode. In wholesale
    // mode every row counts as selected, so no ids are kept.
    LaunchedEffect(selectedIdsParam, selected, wholesale) {
        if (selected && !wholesale) {
            selectedBillIds = selectedIdsParam.normalizeStockIds()
        }
    }

    LaunchedEffect(bookIdParam, targetIdParam, reloadSignal) {
        // The sticky reload event is consumed on every run of this effect, including runs that end
        // up not reloading. Later runs only see an event posted after this one.
        val manualReloadEvent = EventUtil.consumeSticky("book.stock.reload")
        val hasReturnSnapshot = returnSnapshot != null
        // A restored page keeps its list unless a reload was requested.
        val shouldReload = !hasReturnSnapshot || reloadSignal > 0 || manualReloadEvent != null

        if (!shouldReload) {
            emitBillsChange(billList, updatedOnBillsChange, billList.size)
            emitStockParamChange(updatedOnStockParamChange, stockParams)
            emitShareList(billList, selectedBillIds, updatedOnShareBillsChange)
            return@LaunchedEffect
        }

        // Book and route setup must finish before the first page loads, because the loader reads
        // currentBookId and stockParams through these lambdas.
        selectRouteBookIfNeeded(
            bookId = bookIdParam,
            logger = logger,
            routeMode = routeModeParam,
            sceneKey = sceneKeyParam,
            targetId = { targetId },
            stockContextInitialized = { stockContextInitialized },
            currentBookId = { currentBookId },
            memberRole = { memberRole },
            stockParams = { stockParams },
            searchText = { searchText },
            updatedOnStockParamChange = { updatedOnStockParamChange },
            stockCondition = { stockCondition }
        )
        // The keyboard is dismissed before the list reloads.
        Uni.hideKeyboard()
        loadFirstPage(
            scope = scope,
            isLoading = { isLoading },
            loadingMore = { loadingMore },
            isRefreshing = { isRefreshing },
            requestSerial = { requestSerial },
            pageNum = { pageNum },
            stockParams = { stockParams },
            sceneKey = { sceneKeyParam },
            searchText = { searchText },
            currentBookId = { currentBookId },
            updatedOnStockParamChange = { updatedOnStockParamChange },
            listState = listState,
            logger = logger,
            stockCondition = { stockCondition },
            billList = { billList },
            noMore = { noMore },
            initialTargetApplied = { initialTargetApplied },
            selected = { selected },
            wholesale = { wholesale },
            targetId = { targetId },
            selectedBillIds = { selectedBillIds },
            updatedOnShareBillsChange = { updatedOnShareBillsChange },
            updatedOnBillsChange = { updatedOnBillsChange }
        )

    }

    LaunchedEffect(listState) {
        // Only the first index, offset, last visible index and item count are watched.
        // distinctUntilChanged drops repeated layouts, so one page end triggers one check.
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
                // The loading, refreshing, loadingMore and noMore guards keep at most one
                // next-page request running and stop paging after the last page. An empty list,
                // with a count of 0, never pages.
                loadNextPage(
                    scope = scope,
                    isLoading = { isLoading },
                    loadingMore = { loadingMore },
                    isRefreshing = { isRefreshing },
                    requestSerial = { requestSerial },
                    pageNum = { pageNum },
                    stockParams = { stockParams },
                    sceneKey = { sceneKeyParam },
                    searchText = { searchText },
                    currentBookId = { currentBookId },
                    updatedOnStockParamChange = { updatedOnStockParamChange },
                    logger = logger,
                    stockCondition = { stockCondition },
                    billList = { billList },
                    noMore = { noMore },
                    selected = { selected },
                    wholesale = { wholesale },
                    selectedBillIds = { selectedBillIds },
                    updatedOnShareBillsChange = { updatedOnShareBillsChange },
                    updatedOnBillsChange = { updatedOnBillsChange }
                )
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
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
        // This is recomputed on every recomposition from the current params, so the chips always
        // match stockParams.
        val activatedStockFilters = stockParams.selectedFilters()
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
                    // Submitting a search always restarts from the first page with the new
                    // keyword. Typing alone only updates searchText.
                    loadFirstPage(
                        scope = scope,
                        isLoading = { isLoading },
                        loadingMore = { loadingMore },
                        isRefreshing = { isRefreshing },
                        requestSerial = { requestSerial },
                        pageNum = { pageNum },
                        stockParams = { stockParams },
                        sceneKey = { sceneKeyParam },
                        searchText = { searchText },
                        currentBookId = { currentBookId },
                        updatedOnStockParamChange = { updatedOnStockParamChange },
                        listState = listState,
                        logger = logger,
                        stockCondition = { stockCondition },
                        billList = { billList },
                        noMore = { noMore },
                        initialTargetApplied = { initialTargetApplied },
                        selected = { selected },
                        wholesale = { wholesale },
                        targetId = { targetId },
                        selectedBillIds = { selectedBillIds },
                        updatedOnShareBillsChange = { updatedOnShareBillsChange },
                        updatedOnBillsChange = { updatedOnBillsChange }
                    )
                },
                {
                    // Each filter page receives the full list state, including the list position,
                    // bills, selection and page number, so it can be saved under returnStateKey
                    // and restored when the user comes back.
                    onGetcarPersonFilterClick(
                        scope, personEvent, stockParams, currentBookId, returnStateKey, listState,
                        stockCondition, billList, selectedBillIds, memberRole, noMore, pageNum, updatedOnNavigate
                    )
                },
                {
                    onSortFilterClick(
                        sortEvent, stockCondition, stockParams, returnStateKey, listState, billList,
                        selectedBillIds, currentBookId, memberRole, noMore, pageNum, updatedOnNavigate
                    )
                },
                {
                    onSearchFilterClick(
                        scope, filterEvent, stockCondition, stockParams, billList, returnStateKey, listState,
                        selectedBillIds, currentBookId, memberRole, noMore, pageNum, updatedOnNavigate
                    )
                },
                {
                    onBrandFilterClick(
                        brandEvent, billList, returnStateKey, listState, stockParams, stockCondition,
                        selectedBillIds, currentBookId, memberRole, noMore, pageNum, updatedOnNavigate
                    )
                },
                { filterItem ->
                    removeSelectedFilter(
                        stockParams = { stockParams },
                        sceneKey = { sceneKeyParam },
                        searchText = { searchText },
                        currentBookId = { currentBookId },
                        updatedOnStockParamChange = { updatedOnStockParamChange },
                        scope = scope,
                        isLoading = { isLoading },
                        loadingMore = { loadingMore },
                        isRefreshing = { isRefreshing },
                        requestSerial = { requestSerial },
                        pageNum = { pageNum },
                        listState = listState,
                        logger = logger,
                        stockCondition = { stockCondition },
                        billList = { billList },
                        noMore = { noMore },
                        initialTargetApplied = { initialTargetApplied },
                        selected = { selected },
                        wholesale = { wholesale },
                        targetId = { targetId },
                        selectedBillIds = { selectedBillIds },
                        updatedOnShareBillsChange = { updatedOnShareBillsChange },
                        updatedOnBillsChange = { updatedOnBillsChange },
                        filterItem = filterItem
                    )
                },
                {
                    clearSelectedFilters(
                        stockParams = { stockParams },
                        sceneKey = { sceneKeyParam },
                        searchText = { searchText },
                        currentBookId = { currentBookId },
                        updatedOnStockParamChange = { updatedOnStockParamChange },
                        scope = scope,
                        isLoading = { isLoading },
                        loadingMore = { loadingMore },
                        isRefreshing = { isRefreshing },
                        requestSerial = { requestSerial },
                        pageNum = { pageNum },
                        listState = listState,
                        logger = logger,
                        stockCondition = { stockCondition },
                        billList = { billList },
                        noMore = { noMore },
                        initialTargetApplied = { initialTargetApplied },
                        selected = { selected },
                        wholesale = { wholesale },
                        targetId = { targetId },
                        selectedBillIds = { selectedBillIds },
                        updatedOnShareBillsChange = { updatedOnShareBillsChange },
                        updatedOnBillsChange = { updatedOnBillsChange }
                    )
                }
            )
            Refresher(
                isRefreshing = isRefreshing,
                onRefresh = {
                    loadFirstPage(
                        scope = scope,
                        isLoading = { isLoading },
                        loadingMore = { loadingMore },
                        isRefreshing = { isRefreshing },
                        requestSerial = { requestSerial },
                        pageNum = { pageNum },
                        stockParams = { stockParams },
                        sceneKey = { sceneKeyParam },
                        searchText = { searchText },
                        currentBookId = { currentBookId },
                        updatedOnStockParamChange = { updatedOnStockParamChange },
                        listState = listState,
                        logger = logger,
                        stockCondition = { stockCondition },
                        billList = { billList },
                        noMore = { noMore },
                        initialTargetApplied = { initialTargetApplied },
                        selected = { selected },
                        wholesale = { wholesale },
                        targetId = { targetId },
                        selectedBillIds = { selectedBillIds },
                        updatedOnShareBillsChange = { updatedOnShareBillsChange },
                        updatedOnBillsChange = { updatedOnBillsChange }
                    )
                },
                modifier = Modifier.weight(1f)
            ) {

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // The empty state is shown both while the first load is running and after a
                    // load that returns nothing. The loading flag tells the two cases apart.
                    if (billList.isEmpty()) {
                        item {
                            StockEmptyState(
                                loading = isLoading,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    } else {
                        items(
                            items = billList,
                            key = { it.id }
                        ) { currentBill ->
                            val billIndex = remember(billList, currentBill.id) {
                                billList.indexOfFirst { candidateBill ->
                                    candidateBill.id == currentBill.id
                                }
                            }
                            StockListItem(
                                bill = currentBill,
                                billList = billList,
                                selected = selected && (wholesale || selectedBillIds.contains(
                                    currentBill.id
                                )),
                                billIndex = billIndex,
                                wholesale = wholesale,
                                selectedType = selectedType,
                                targetId = targetId,
                                onBillClick = {
                                    if (!selected) {
                                        updatedOnItemClick.value(currentBill)
                                    }
                                },
                                onBillCheckChanged = {
                                    when {
                                        // A wholesale pick reports the bill to both callbacks and
                                        // does not touch selectedBillIds.
                                        wholesale -> {
                                            updatedOnItemClick.value(currentBill)
                                            updatedOnWholesalePick.value(currentBill)
                                        }

                                        selected -> {
                                            updatedOnItemClick.value(currentBill)
                                            // The ids are normalised before toggling, so a tap
                                            // adds the id if it is absent and otherwise removes
                                            // it. The new list is assigned as a fresh value so
                                            // that the state change is seen.
                                            selectedBillIds = selectedBillIds
                                                .normalizeStockIds()
                                                .toMutableList()
                                                .apply {
                                                    if (contains(currentBill.id)) {
                                                        remove(currentBill.id)
                                                    } else {
                                                        add(currentBill.id)
                                                    }
                                                }
                                            // The share payload is rebuilt from the current list
                                            // and the new ids after every toggle.
                                            emitShareList(
                                                billList = billList,
                                                selectedIds = selectedBillIds,
                                                updatedOnShareBillsChange = updatedOnShareBillsChange
                                            )
                                        }

                                        else -> {
                                            updatedOnItemClick.value(currentBill)
                                        }
                                    }
                                }
                            )
                        }
                        // The footer shows the loading row while paging. Otherwise it shows the
                        // end marker only after the last page of a non-empty list.
                        if (loadingMore) {
                            item {
                                LoadingMorePlaceholder()
                            }
                        } else if (noMore && billList.isNotEmpty()) {
                            item {
                                NoMorePlaceholder()
                            }
                        }
                    }
                }
            }
        }

        // The button shows once the first visible row is past index 0 and the list has bills.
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
                        scope.launch {
                            // The scroll runs in the composition scope, so it is cancelled if the
                            // component leaves the screen.
                            listState.animateScrollToItem(0)
                        }
                    }
            )
        }
    }

}
