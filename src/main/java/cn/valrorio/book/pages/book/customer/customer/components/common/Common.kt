package cn.valrorio.book.pages.book.customer.customer.components.common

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
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.Refresher
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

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
    val log = remember { Logger("CustomerCommon") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val density = LocalDensity.current

    // 大幅限制滑动最大速度
    val baseFlingBehavior = ScrollableDefaults.flingBehavior()
    // 3500 dp/s is turned into px with the current density, so the cap is the same physical speed
    // on every screen; e.g. at density 3.0 the limit is 10500 px/s.
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }
    // Keyed on both values so a density change or a new default fling rebuilds the wrapper instead
    // of keeping a stale cap.
    val cappedFlingBehavior = remember(baseFlingBehavior, maxFlingVelocity) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float) : Float {
                // Velocity is clamped in both directions so upward and downward flings share the
                // same cap; slower flings pass through unchanged.
                val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                with(baseFlingBehavior) {
                    // The clamped velocity is handed to the default fling behavior, so the decay
                    // curve stays the platform one and only the start speed changes.
                    return this@performFling.performFling(cappedVelocity)
                }
            }
        }
    }

    val scrollWindow = remember { LazyLayoutCacheWindow(aheadFraction = 1.5f, behindFraction = 1f) }
    val listState = rememberLazyListState(
        scrollWindow,
        listUiState.firstVisibleItemIndex,
        listUiState.firstVisibleItemScrollOffset
    )
    val mutex = remember { Mutex() }
    val onNavigateState = rememberUpdatedState(onNavigate)
    val onPageBarVisibilityChangeState = rememberUpdatedState(onPageBarVisibilityChange)

    // Page state comes from a shared store keyed by listUiState, so the list, paging and flags
    // outlive this composable; a new listUiState picks up a different entry.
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

    LaunchedEffect(context) {
        CommonAuthRuntime.init(context)
        CommonAuthRuntime.syncUserState()
    }

    DisposableEffect(Unit) {
        // The first load runs only when there is no data and no load is already in flight, so
        // returning to a page with stored items does not fetch again.
        if (customerItems(dataListState).isEmpty() && !isLoading(loadingState) && !isFirstLoading(firstLoadingState)) {
            // Page numbers start at 1; a stored page of 0 or below is raised to 1 before the
            // request.
            val targetPage = currentPageState.intValue.coerceAtLeast(1)
            currentPageState.intValue = targetPage
            firstLoadingState.value = true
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
        onDispose {
            // The store entry is released when this composable leaves, pairing with the get above;
            // without it the store would keep holding every page state it handed out.
            CommonPageStateStore.release(listUiState)
        }
    }

    LaunchedEffect(Unit) {
        // This second first-load path runs only for the selected tab and only when no item is
        // being returned to (firstKey is null), and it also checks the mutex, so it backs off
        // while the load above holds it.
        if (!selected) return@LaunchedEffect
        if (listUiState.firstKey != null) return@LaunchedEffect
        if (isLoading(loadingState) || mutex.isLocked || customerItems(dataListState).isNotEmpty()) return@LaunchedEffect

        val targetPage = currentPageState.intValue.coerceAtLeast(1)
        currentPageState.intValue = targetPage
        firstLoadingState.value = true

        log.d("CustomerCommon 第一次进入触发数据加载")
        // Launched in the effect's own scope, so leaving composition cancels this request, unlike
        // the one started with the remembered scope.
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

    // Runs each time the item list changes; an empty list or a pending restore clears the saved
    // position so an old index is not applied to a new list.
    LaunchedEffect(customerItems(dataListState)) {
        if (customerItems(dataListState).isEmpty() || listUiState.positionRestorePending) {
            listUiState.lastVisibleItemIndex = -1
            listUiState.firstVisibleItemIndex = -1
            listUiState.firstVisibleItemScrollOffset = 0
        }
        pageState.resetPositionRestoreState(skipCurrentCompositionRestore = true)
    }

    // 有恢复标记且列表已重建后，再恢复之前的滚动位置
    LaunchedEffect(
        customerItems(dataListState).size,
        listUiState.positionRestorePending
    ) {
        // Scrolling waits until items exist and a restore is flagged; scrolling into an empty list
        // would land nowhere and the flag would be cleared too early.
        if (!listUiState.positionRestorePending || customerItems(dataListState).isEmpty()) {
            return@LaunchedEffect
        }
        listState.scrollToItem(
            listUiState.firstVisibleItemIndex,
            listUiState.firstVisibleItemScrollOffset
        )
        // The flag is cleared only after the scroll finishes, so a cancelled scroll leaves the
        // restore pending for the next run.
        listUiState.positionRestorePending = false
    }

    LaunchedEffect(listState, selected) {
        // An unselected tab always reports the bar as visible and stops here, so a hidden tab
        // never hides the shared bar.
        if (!selected) {
            onPageBarVisibilityChangeState.value(true)
            return@LaunchedEffect
        }

        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { isScrollInProgress ->
                onPageBarVisibilityChangeState.value(!isScrollInProgress || !isGoTopShown(showGoTopState))
            }
    }

    // Remembered per listUiState so the list content gets a stable callback and is not recomposed
    // by a new lambda each time.
    val onPositionChanged: (Long) -> Unit = remember(listUiState) {
        { totalCount -> savePosition(listUiState, totalCount) }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // The empty view also covers the loading phase, showing its loading look while either the
        // first load or a later load is running.
        if (customerItems(dataListState).isEmpty()) {
            CommonEmptyState(
                isLoading(loadingState) || isFirstLoading(firstLoadingState),
                Modifier.fillMaxSize()
            )
        } else {
            Refresher(
                isRefreshing(refreshingState),
                {
                    // A pull-to-refresh resets the error index to 0 before reloading the current
                    // page.
                    errIndexState.intValue = 0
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
    val localList = customerItems(dataListState)

    LazyColumn(
        state = listState,
        flingBehavior = flingBehavior,
        modifier = Modifier.fillMaxSize()
    ) {
        itemsIndexed(
            items = localList,
            key = { index, item ->
                "1-$index-${item.uid}"
            }
        ) { index, customerListItem ->
            val isCurrent = listUiState.firstKey == customerListItem.uid.toString()
            // The 20 dp gap marks the item being returned to, but only from the third row on, so
            // it never pushes the first two rows down.
            val showRestoreDivider = index >= 2 && isCurrent
            Column(modifier = Modifier.fillMaxWidth()) {
                if (showRestoreDivider) {
                    Spacer(modifier = Modifier.height(20.dp))
                }
                CustomerItem(
                    bookRole = bookRole,
                    customerListItem = customerListItem,
                    tabType = TAB_TYPE_COMMON,
                    listUiState = listUiState,
                    modifier = Modifier,
                    onNavigate = onNavigateState.value,
                    position = index + 1,
                    isSortMode = false,
                    isSimpleMode = simpleMode
                )
            }
        }

        item {
            Spacer(modifier = Modifier.height(20.dp))
        }

        // The load-more item is always the last entry, after the bottom spacer, so it composes
        // only when the user reaches the end.
        item {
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

private fun onGoTopClick(
    scope: CoroutineScope,
    listState: LazyListState,
    showGoTopState: MutableState<Boolean>,
    selected: Boolean,
    barVisibleState: MutableState<Boolean>,
    onPageBarVisibilityChangeState: State<(Boolean) -> Unit>
) {
    scope.launch {
        // Jumps to the top without animation; the go-top button is hidden and, for the selected
        // tab, the bar is shown again after the jump.
        listState.scrollToItem(0, 0)
        showGoTopState.value = false
        if (selected) {
            barVisibleState.value = true
            onPageBarVisibilityChangeState.value(true)
        }
    }
}

private const val API_ENTERTAIN_CUSTOMER = "customer/entertain/customer"

private const val API_READ_CUSTOMER = "customer/read/customer"

private const val API_GET_CUSTOMERS = "customer/get/customers?"

private const val TAB_TYPE_COMMON = 1

private const val PAGE_SIZE = 10

private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"

private const val RELOAD_KEY_COMMON = "customer-page-reload-1"

private const val SCROLL_DIRECTION_THRESHOLD = 30
