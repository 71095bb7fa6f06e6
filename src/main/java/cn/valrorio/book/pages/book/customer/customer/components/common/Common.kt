/*
 * Renders one customer tab as a refreshable, paged list and keeps it in step with load state,
 * scroll position, app events and the page bar, and also holds helpers that turn loosely typed
 * JSON values into maps, strings and numbers. `Common` gets its mutable state from
 * `CommonPageStateStore`, keyed by the `CustomerListUiState`, and shares it with every load path.
 * Loads go through `CommonRepository.getCustomers` or `runLoad` under one shared `Mutex`.
 * `commonEventEffect` subscribes to `EventUtil` events that reload, patch or delete items. The
 * list's scroll position is written back into `listUiState` and restored once items exist again.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.Refresher
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chooses between an empty state and a pull-to-refresh list, and lays a go-top button over both.
 * It reads no list data of its own: every flag and the item list live in the page state fetched at
 * the `remember` below, so other calls that get the same store entry share the same values.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Common(
    selected: Boolean = false,
    bookRole: String = "",
    simpleMode: Boolean = false,
    listUiState: CustomerListUiState = CustomerListUiState(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = ::defaultOnNavigate,
    onPageBarVisibilityChange: (Boolean) -> Unit = ::defaultOnPageBarVisibilityChange
) {
    // Remembered so each recomposition logs through the same `Logger` instance.
    val log = remember { Logger("CustomerCommon") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val density = LocalDensity.current

    // 大幅限制滑动最大速度
    val baseFlingBehavior = ScrollableDefaults.flingBehavior()
    // The cap is given in dp per second and turned into pixels with the current density. At
    // density 3, for example, it is 10500 px/s.
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }
    // Keyed on both inputs, so a density change builds a new wrapper with a new cap.
    val cappedFlingBehavior = remember(baseFlingBehavior, maxFlingVelocity) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float) : Float {
                // The sign is kept, so the direction is kept. With a 10500 px/s cap, -14000
                // becomes -10500 and 8000 is left unchanged.
                val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                with(baseFlingBehavior) {
                    // Hands the capped velocity to the default fling inside the same scroll scope
                    // and returns the velocity it leaves unconsumed.
                    return this@performFling.performFling(cappedVelocity)
                }
            }
        }
    }

    // Keeps items composed 1.5 viewports ahead of the visible area and one viewport behind it.
    val scrollWindow = remember { LazyLayoutCacheWindow(aheadFraction = 1.5f, behindFraction = 1f) }
    // The saved index and offset from `listUiState` are used only when the state is first created.
    // Later moves back to a saved spot go through the restore effect below.
    val listState = rememberLazyListState(
        scrollWindow,
        listUiState.firstVisibleItemIndex,
        listUiState.firstVisibleItemScrollOffset
    )
    // Shared by every load started from this composable and by the event-driven reloads. The
    // selected-tab first load reads `isLocked` to back off while another load holds it.
    val mutex = remember { Mutex() }
    // Wrapped with `rememberUpdatedState`, so the long-lived effect and the click lambdas always
    // call the latest callbacks without restarting.
    val onNavigateState = rememberUpdatedState(onNavigate)
    val onPageBarVisibilityChangeState = rememberUpdatedState(onPageBarVisibilityChange)

    // A new `listUiState` gets its own entry from the store. The entry is released in the
    // `onDispose` below, so the store's lifetime follows this composable's.
    val pageState = remember(listUiState) { CommonPageStateStore.get(listUiState) }
    val dataListState = pageState.dataListState
    val conditionState = pageState.conditionState
    val loadingState = pageState.isLoadingState
    val firstLoadingState = pageState.firstLoadingState
    val refreshingState = pageState.refreshingState
    val loadingMoreState = pageState.loadingMoreState
    val showGoTopState = pageState.isShowGoTopState
    val currentPageState = pageState.currentPageState
    val errIndexState = pageState.errIndexState
    val barVisibleState = pageState.barVisibleState

    // Called on every composition, but its own `DisposableEffect(Unit)` subscribes only once for
    // as long as this composable stays in the tree.
    commonEventEffect(
        scope, listUiState, dataListState, mutex, loadingState, conditionState, listState, refreshingState,
        loadingMoreState, errIndexState, pageState, log, currentPageState, firstLoadingState
    )

    // Runs once when the tab enters composition. It loads only when the page state holds no items
    // and neither a load nor a first load is already running, so a page state that was kept by the
    // store is not loaded again.
    DisposableEffect(Unit) {
        if (customerItems(dataListState).isEmpty() && !isLoading(loadingState) && !isFirstLoading(firstLoadingState)) {
            // The page is clamped to at least 1, so a stored 0 is loaded and saved as page 1.
            val targetPage = currentPageState.intValue.coerceAtLeast(1)
            currentPageState.intValue = targetPage
            // Set before the request starts, so the empty state already shows the spinner and the
            // selected-tab path sees that a load is under way.
            firstLoadingState.value = true
            // Uses the composable's remembered scope instead of an effect scope, so leaving this
            // effect does not cancel the request. `onFirstLoadComplete` is the only place on this
            // path that clears the first-load flag.
            CommonRepository.getCustomers(
                scope = scope,
                dataListState = dataListState,
                loadingStateVar = loadingState,
                loadingBackgroundStateVar = conditionState,
                mutex = mutex,
                listState = listState,
                refreshingStateVar = refreshingState,
                loadingMoreStateVar = loadingMoreState,
                errStateIndexVar = errIndexState,
                entering = false,
                firstEntering = true,
                customerListUiState = listUiState,
                pageSize = PAGE_SIZE,
                lg = log,
                page = targetPage,
                onFirstLoadComplete = {
                    firstLoadingState.value = false
                }
            )
        }
        // Gives the page state back to the store when the tab leaves composition, and this
        // effect's key never changes, so that happens only then.
        onDispose {
            CommonPageStateStore.release(listUiState)
        }
    }

    // Keyed on selected: the customer page composes every tab at once, so this runs again when the tab is shown.
    LaunchedEffect(selected) {
        // This second first-load path runs only for the selected tab and only when no item is
        // being returned to (no selected customer), and it also checks the mutex, so it backs off
        // while the load above holds it.
        if (!selected) return@LaunchedEffect
        if (listUiState.selectedCustomerId > 0L) return@LaunchedEffect
        if (isLoading(loadingState) || mutex.isLocked || customerItems(dataListState).isNotEmpty()) return@LaunchedEffect

        val targetPage = currentPageState.intValue.coerceAtLeast(1)
        currentPageState.intValue = targetPage
        firstLoadingState.value = true

        log.debug("CustomerCommon 第一次进入触发数据加载")
        CommonRepository.getCustomers(
            scope = this,
            dataListState = dataListState,
            loadingStateVar = loadingState,
            loadingBackgroundStateVar = conditionState,
            mutex = mutex,
            listState = listState,
            refreshingStateVar = refreshingState,
            loadingMoreStateVar = loadingMoreState,
            errStateIndexVar = errIndexState,
            entering = false,
            firstEntering = true,
            customerListUiState = listUiState,
            pageSize = PAGE_SIZE,
            lg = log,
            page = targetPage,
            onFirstLoadComplete = {
                firstLoadingState.value = false
            }
        )
    }

    // Runs each time the item list changes; an empty list clears the saved position, unless a
    // restore is pending, so an old index is not applied to a new list.
    LaunchedEffect(customerItems(dataListState)) {
        // Checking the pending flag keeps a saved position alive while the list is empty during a
        // rebuild that is meant to end in a restore.
        if (customerItems(dataListState).isEmpty() && !listUiState.positionRestorePending) {
            listUiState.updateScrollPosition(0, 0)
        }
    }

    // 有恢复标记且列表已重建后，再恢复之前的滚动位置
    LaunchedEffect(
        customerItems(dataListState).size,
        listUiState.positionRestorePending
    ) {
        // Keyed on the item count, so this runs again when items arrive. It does nothing until at
        // least one item exists and a restore has been requested.
        if (!listUiState.positionRestorePending || customerItems(dataListState).isEmpty()) {
            return@LaunchedEffect
        }
        listState.scrollToItem(
            listUiState.firstVisibleItemIndex,
            listUiState.firstVisibleItemScrollOffset
        )
        // Clears the request only after the scroll, so later changes in the item count do not move
        // the list back to the saved spot.
        listUiState.finishPositionRestore()
    }

    // An unselected tab forces the page bar to be visible and collects nothing. A selected tab
    // follows scroll starts and stops.
    LaunchedEffect(listState, selected) {
        if (!selected) {
            onPageBarVisibilityChangeState.value(true)
            return@LaunchedEffect
        }

        // `distinctUntilChanged` passes on only real changes between scrolling and idle. The bar
        // is hidden only while scrolling with the go-top button shown. Scrolling without the
        // button, or any idle state, keeps it visible.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { isScrollInProgress ->
                onPageBarVisibilityChangeState.value(!isScrollInProgress || !isGoTopShown(showGoTopState))
            }
    }

    // Ignores the `Long` it receives and stores the list's current first index and offset in
    // `listUiState`. Remembered per `listUiState`.
    val onPositionChanged: (Long) -> Unit = remember(listUiState) {
        { _ -> listUiState.updateScrollPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // With no items, the spinner shows while either loading flag is set, and the "no
        // customers" placeholder shows otherwise.
        if (customerItems(dataListState).isEmpty()) {
            CommonEmptyState(
                isLoading(loadingState) || isFirstLoading(firstLoadingState),
                Modifier.fillMaxSize()
            )
        } else {
            Refresher(
                isRefreshing(refreshingState),
                {
                    // Resets the error counter before each pull-to-refresh.
                    errIndexState.intValue = 0
                    // A refresh reloads the page in `currentPageState`, not always page 1, and
                    // passes no `firstEntering`.
                    CommonRepository.getCustomers(
                        scope = scope,
                        dataListState = dataListState,
                        loadingStateVar = loadingState,
                        loadingBackgroundStateVar = conditionState,
                        mutex = mutex,
                        listState = listState,
                        refreshingStateVar = refreshingState,
                        loadingMoreStateVar = loadingMoreState,
                        errStateIndexVar = errIndexState,
                        entering = false,
                        pageSize = PAGE_SIZE,
                        customerListUiState = listUiState,
                        page = currentPageState.intValue,
                        lg = log,
                        onFirstLoadComplete = {
                            firstLoadingState.value = false
                        }
                    )
                },
                modifier = Modifier.fillMaxSize()
            ) {
                CustomerListContent(
                    simpleMode = simpleMode,
                    bookRole = bookRole,
                    listUiState = listUiState,
                    listState = listState,
                    flingBehavior = cappedFlingBehavior,
                    onNavigateState = onNavigateState,
                    dataListState = dataListState,
                    onPositionChanged = onPositionChanged,
                    scope = scope
                )
            }
        }

        // The button appears only while `showGoTopState` is true. Nothing here sets it to true.
        if (isGoTopShown(showGoTopState)) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 70.dp, end = 10.dp)
                    .size(42.5.dp)
                    .clip(CircleShape)
                    .alpha(0.8f)
                    .clickable {
                        onGoTopClick(
                            scope = scope,
                            listState = listState,
                            showGoTopState = showGoTopState,
                            selected = selected,
                            barVisibleState = barVisibleState,
                            onPageBarVisibilityChangeState = onPageBarVisibilityChangeState
                        )
                    }
            )
        }
    }
}

/**
 * Builds the scrolling list: one row per customer, then a bottom spacer, then the load-more
 * footer, all in one `LazyColumn` that uses the capped fling.
 */
@Composable
private fun CustomerListContent(
    simpleMode: Boolean,
    bookRole: String,
    listUiState: CustomerListUiState,
    listState: LazyListState,
    flingBehavior: FlingBehavior,
    onNavigateState: State<(String, Map<String, Any>) -> Unit>,
    dataListState: MutableState<List<CustomerListItem>>,
    onPositionChanged: (Long) -> Unit,
    scope: CoroutineScope
) {
    // Read during composition, so a new list in `dataListState` recomposes this content.
    val localList = customerItems(dataListState)

    LazyColumn(
        state = listState,
        flingBehavior = flingBehavior,
        modifier = Modifier.fillMaxSize()
    ) {
        // Keys combine position and customer id, so the same id at two positions still gets
        // distinct keys.
        itemsIndexed(
            items = localList,
            key = { index, item ->
                "1-$index-${item.id}"
            }
        ) { index, customerListItem ->
            val isCurrent = listUiState.selectedCustomerId == customerListItem.id
            // The gap appears only above the selected customer, and only from the third row on. A
            // selected customer at index 0 or 1 gets no spacer.
            val showRestoreDivider = index >= 2 && isCurrent
            Column(modifier = Modifier.fillMaxWidth()) {
                if (showRestoreDivider) {
                    Spacer(modifier = Modifier.height(20.dp))
                }
                // A public customer is taken over (接待) before it opens.
                Item(
                    "common",
                    customerListItem,
                    bookRole = bookRole,
                    selectedCustomerId = listUiState.selectedCustomerId,
                    onClick = { scope.launch { onCustomerClick(false, listUiState, Logger("CustomerCommon"), dataListState, onNavigateState, customerListItem) } }
                )
            }
        }

        // Keeps space between the last customer and the load-more footer.
        item {
            Spacer(modifier = Modifier.height(20.dp))
        }

        item {
            // Placed as the last item, so it is composed only when the list is scrolled near its
            // end. It receives the shared page size and the position-saving callback.
            LazyLoadMore(
                scope = scope,
                listState = listState,
                pageSize = PAGE_SIZE,
                dataListState = dataListState,
                customerListUiState = listUiState,
                onPositionChanged = onPositionChanged
            )
        }
    }
}

/**
 * Jumps to the top at once, with no animation, and hides the button. Only a selected tab also
 * marks the bar visible and notifies the page.
 */
private fun onGoTopClick(
    scope: CoroutineScope,
    listState: LazyListState,
    showGoTopState: MutableState<Boolean>,
    selected: Boolean,
    barVisibleState: MutableState<Boolean>,
    onPageBarVisibilityChangeState: State<(Boolean) -> Unit>
) {
    scope.launch {
        listState.scrollToItem(0, 0)
        showGoTopState.value = false
        // An unselected tab's bar is already forced visible by the scroll effect in `Common`.
        if (selected) {
            barVisibleState.value = true
            onPageBarVisibilityChangeState.value(true)
        }
    }
}

private const val API_ENTERTAIN_CUSTOMER = "customer/entertain/customer"

private const val API_READ_CUSTOMER = "customer/read/customer"

private const val API_GET_CUSTOMERS = "customer/get/customers?"

/**
 * Has the same value as the `tabType` that `onShowEvent` checks for.
 */
private const val TAB_TYPE_COMMON = 1

/**
 * Passed as the page size to every load in this file and to the load-more footer.
 */
private const val PAGE_SIZE = 10

private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"

/**
 * Has the same text as the reload event name subscribed to in `commonEventEffect`.
 */
private const val RELOAD_KEY_COMMON = "customer-page-reload-1"

private const val SCROLL_DIRECTION_THRESHOLD = 30

// Applies a changed customer to the loaded list; reloads the list when the item
// is not in it and the event carries no data.
private fun handleCustomerListChanged(
    scope: CoroutineScope, state: CustomerListUiState, dataList: MutableState<List<CustomerListItem>>,
    loadMutex: kotlinx.coroutines.sync.Mutex, isLoading: MutableState<Boolean>, condition: MutableState<CommonCondition>,
    listState: androidx.compose.foundation.lazy.LazyListState, refreshing: MutableState<Boolean>, loadingMore: MutableState<Boolean>,
    errIndex: MutableIntState, pageState: CommonPageState, logger: Logger, currentPage: MutableIntState,
    firstLoading: MutableState<Boolean>, it: Any?, scrollToTop: Boolean
) {
    // Updates the item in place when `updateCustomerInCurrentList` reports success. Otherwise it
    // reloads only when the event carries no data. A payload with data for a customer not in the
    // list therefore changes nothing.
    if (!updateCustomerInCurrentList(state, dataList, it, scrollToTop)) {
        // `asMap` returns null for non-map payloads, so null, non-map values, unparsable strings
        // and `{}` all lead to a reload.
        if ((it).asMap().isNullOrEmpty()) {
            scope.launch {
                // The last two arguments sit where `onReloadEvent` passes `showLoading` and
                // `forceReload`, so this reload runs with both set to false.
                runLoad(
                    loadMutex, isLoading, condition, listState, refreshing, dataList, loadingMore,
                    errIndex, state, pageState, logger, currentPage, firstLoading, LoadMode.Reload, false, false
                )
            }
        }
    }
}

// ==================== 1. EventEffect ====================
@Composable
private fun commonEventEffect(
    scope: CoroutineScope,
    listUiState: CustomerListUiState,
    dataList: MutableState<List<CustomerListItem>>,
    loadMutex: Mutex,
    isLoading: MutableState<Boolean>,
    condition: MutableState<CommonCondition>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    errIndex: MutableIntState,
    pageState: CommonPageState,
    logger: Logger,
    currentPage: MutableIntState,
    firstLoading: MutableState<Boolean>
) {
    // Reads the reload options from the event payload. A missing or JSON-null `show` means true.
    // `{"show":"0","forceReload":"yes"}`, for example, gives a silent reload that also drops any
    // pending scroll restore.
    fun onReloadEvent(it: Any?) {
        val dataMap = it.asMap() ?: emptyMap()
        val forceReload = dataMap["forceReload"].asBoolean()
        if (forceReload) listUiState.finishPositionRestore()
        val options = CommonReloadOptions(
            showLoading = dataMap["show"]?.asBoolean() ?: true
        )
        scope.launch {
            runLoad(
                loadMutex, isLoading, condition, listState, refreshing, dataList, loadingMore,
                errIndex, listUiState, pageState, logger, currentPage, firstLoading, LoadMode.Reload,
                options.showLoading, forceReload
            )
        }
    }

    fun onShowEvent(it: Any?) {
        // `asInt` accepts `1`, `"1"` or `"1.0"`, so all three count as tab type 1. Any other value
        // does nothing.
        val tabType = it.asMap()?.get("tabType").asInt()
        if (tabType == 1) listUiState.requestSelectedCustomerShake()
    }

    // Add events call the shared handler with `scrollToTop` set to true. Both update events pass
    // false.
    fun onUpdateEvent(it: Any?) = handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, false)

    fun onAddEvent(it: Any?) = handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, true)

    fun onUptEvent(it: Any?) = handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, false)

    // Delete and refresh events only change the loaded list and never start a reload.
    fun onDelEvent(it: Any?) { deleteCustomerInCurrentList(listUiState, dataList, it) }
    fun onRefreshEvent(it: Any?) { updateCustomerInCurrentList(listUiState, dataList, it) }

    // Subscribes once per composition lifetime. Sticky events fired before this tab existed are
    // taken afterwards: the reload event right after its listener is set, the add, update, delete
    // and refresh events after all listeners are set. `customer-page-show` has no sticky read.
    DisposableEffect(Unit) {
        val s0 = EventUtil.on("customer-page-reload-1") { onReloadEvent(it) }
        EventUtil.consumeSticky("customer-page-reload-1")?.let { onReloadEvent(it) }
        val s1 = EventUtil.on("customer-page-show") { onShowEvent(it) }
        val s2 = EventUtil.on("customer.updateCustomer") { onUpdateEvent(it) }
        val s3 = EventUtil.on("customer.addCustomer") { onAddEvent(it) }
        val s4 = EventUtil.on("customer.uptCustomer") { onUptEvent(it) }
        val s5 = EventUtil.on("customer.delCustomer") { onDelEvent(it) }
        val s6 = EventUtil.on("customer.refreshCustomer") { onRefreshEvent(it) }
        EventUtil.consumeSticky("customer.addCustomer")?.let { handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, true) }
        EventUtil.consumeSticky("customer.uptCustomer")?.let { handleCustomerListChanged(scope, listUiState, dataList, loadMutex, isLoading, condition, listState, refreshing, loadingMore, errIndex, pageState, logger, currentPage, firstLoading, it, false) }
        EventUtil.consumeSticky("customer.delCustomer")?.let { deleteCustomerInCurrentList(listUiState, dataList, it) }
        EventUtil.consumeSticky("customer.refreshCustomer")?.let { updateCustomerInCurrentList(listUiState, dataList, it) }
        // Removes all seven subscriptions, so events are not handled after the tab leaves
        // composition.
        onDispose { EventUtil.off(s0); EventUtil.off(s1); EventUtil.off(s2); EventUtil.off(s3); EventUtil.off(s4); EventUtil.off(s5); EventUtil.off(s6) }
    }
}

/**
 * Footer text is chosen in order: loading first, then last page, then the pull-up prompt.
 * `loadingMore` wins even when `isLastPage` is also true, and only it adds the spinner.
 */
@Composable
internal fun CommonLoadMoreItem(
    loadingMore: Boolean,
    isLastPage: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (loadingMore) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(5.dp))
        }

        Text(
            text = if (loadingMore) "正在拼命拉取..." else if (isLastPage) "-- 没有更多了 --" else "上拉加载更多",
            color = colorResource(id = R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

/**
 * Shows an animated loader when `loading` is true. Otherwise it shows a placeholder image with the
 * "no customers" text.
 */
@Composable
private fun CommonEmptyState(
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(colorResource(id = R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 120.dp)
                    .size(90.dp, 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "暂无客户",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Suspends until the modal's `success` callback reports whether the user confirmed. The `isActive`
 * check means that if the coroutine was cancelled first, the callback does nothing. Only `success`
 * resumes it, so the caller stays suspended until then or until it is cancelled.
 */
internal suspend fun showConfirmAwait(content: String): Boolean =
    suspendCancellableCoroutine { cont ->
        Uni.showModal(
            content = content,
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { result ->
                if (cont.isActive) {
                    cont.resume(result.confirm)
                }
            }
        )
    }

// Shows a tip dialog and suspends until it is dismissed.
internal suspend fun showTipAwait(content: String) {
    // Resumes with `Unit` whatever the user tapped. Like the confirm dialog, it resumes only from
    // `success` and only while the coroutine is still active.
    suspendCancellableCoroutine { cont ->
        Uni.showModal(
            title = "提示",
            content = content,
            showCancel = false,
            confirmText = "确定",
            success = {
                if (cont.isActive) cont.resume(Unit)
            }
        )
    }
}

// Falls back to the item's basic fields when no raw payload is available.
internal fun CustomerListItem.routePayload(): Map<String, Any?> {
    // A non-empty `raw` is returned as it is and not merged with these fields.
    if (raw.isEmpty()) {
        return mapOf(
            "id" to id,
            "nickname" to nickname,
            "sex" to sex,
            "level" to level,
            "type" to type,
            "readStatus" to readStatus,
            "followPersonId" to followPersonId
        )
    }
    return raw
}

/**
 * Falls back to `status` when `code` is missing, JSON null or not convertible. For example,
 * `{"status":"200"}` gives 200, and a map with neither key gives 0.
 */
internal fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

/**
 * A missing or blank `msg` gives the default. A numeric or boolean `msg` is turned into its text.
 */
internal fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

/**
 * Map keys are made into strings and nested JSON values into plain maps and lists. A string is
 * parsed as a JSON object, and a failed parse, like any other type, gives null.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to normalizeJsonValue(v) }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that do not become maps are dropped. For example, `[{"a":1}, 5, "x"]` gives one record.
 * A malformed JSON string gives an empty list.
 */
internal fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Collection<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Each value goes through `normalizeJsonValue`, so nested objects and arrays are converted
 * recursively.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> = keys().asSequence().associateWith { key -> normalizeJsonValue(opt(key)) }

/**
 * `opt` reads each index from 0 to length - 1, and each value is normalized like the map values.
 */
private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index -> normalizeJsonValue(opt(index)) }

// Converts nested JSON containers into plain maps and lists, and JSON null into null.
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Maps, lists and other types give the default, just like null does.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * A string that is not an integer is tried as a decimal and cut toward zero, so `" 12.7 "` gives
 * 12 and `"abc"` gives the default. `true` gives 1.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: this.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * There is no decimal fallback here: `"12.7"` gives the default. null and `JSONObject.NULL` reach
 * `else`, so they also give the default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Only the trimmed, case-insensitive strings `1`, `true`, `yes` and `on` count as true. Any other
 * string, such as `"no"`, is false, not the default. A number like 0.5 becomes 0 and so is false.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> defaultValue
    }
}

/**
 * Returns 0 on every call.
 */
internal fun maxErrCount(): Int = 0
