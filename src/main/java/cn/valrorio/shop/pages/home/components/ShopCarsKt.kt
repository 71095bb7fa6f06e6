/*
 * Shows a shop's stock or sold car list under filter bars inside an outer scrolling page, keeping
 * cars, filters and scroll position in a ShopCarsState that outlives the composable. ShopCars
 * starts loads from effects keyed on tab, shop, refresh version and signal values, and listens for
 * bus events through carsDisposableEffect, which unregisters them on dispose. applyCarSortEvent
 * moves one car to the top or bottom, and a request version in the state lets it drop responses
 * that a newer load has overtaken. The navigation press key and its request id are cleared only
 * through matching-id checks in clearNavigationPress and completeNavigationTransition.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.R
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import cn.valrorio.common.services.shopService
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.launch

/**
 * Scroll position survives leaving composition because it is written back into state, both
 * continuously and on dispose, and the list state is seeded from it on return.
 */
@Composable
fun ShopCars(
    status: String,
    currentShopId: Long,
    multiPane: Boolean = false,
    filterScopeKey: String = "",
    scrollState: ScrollState,
    refreshVersion: Int,
    tabSwitchRefreshSignal: Long = 0L,
    returnShakeSignal: Long = 0L,
    isMarket: Boolean,
    state: ShopCarsState = rememberShopCarsState(),
    onCount: (Long, Int) -> Unit,
    onNavigate: (route: String, params: Map<String, Any>) -> Unit,
) {
    // Coroutines for loads started from callbacks and bus listeners run here, so they are
    // cancelled when ShopCars leaves composition.
    val scope = rememberCoroutineScope()
    // Listeners and dispose blocks registered once read this State, so they see the current
    // multiPane value rather than the one captured at registration.
    val latestMultiPane = rememberUpdatedState(multiPane)
    // The saved index and offset are read only when the list state is first created.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = state.firstVisibleItemIndex,
        initialFirstVisibleItemScrollOffset = state.firstVisibleItemScrollOffset,
    )
    // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel.
    val showBackToTop by remember { derivedStateOf { isPastScrollThreshold(listState) } }
    // The load-more effect is keyed on this value, so one next-page request starts each time it
    // turns from false to true.
    val shouldLoadMore by remember { derivedStateOf { isLastItemVisible(listState) } }

    val shopRef = getShopService().getMinishopState().shop
    // The order is fixed: index 0 is dyLive, 1 is ksLive, 2 is wxLive. The button flags below read
    // them by position, and a null shop makes all three false.
    val liveFlags = listOf(shopRef?.dyLive == true, shopRef?.ksLive == true, shopRef?.wxLive == true)
    val bindKsLiveAccount = isBindKsLiveAccount()
    val isRealNameVerified = shopRef?.owner?.identity == "已实名"
    // All three stock buttons need the "库存" tab; with status "已售" each is false whatever the live
    // flags. The WeChat button is the only one that needs neither real-name identity nor a bound
    // Kuaishou account.
    val canShowShopCarStockButton = (status == "库存" && liveFlags.getOrNull(0) == true && isRealNameVerified)
    val canShowKuaishouCarStockButton =
        status == "库存" && liveFlags.getOrNull(1) == true && isRealNameVerified && bindKsLiveAccount
    val canShowWeChatCarStockButton = status == "库存" && liveFlags.getOrNull(2) == true
    val showSyncStatus = shopRef?.showSyncStatus == true

    // A non-blank filterScopeKey is used trimmed; otherwise, for example, isMarket false, status
    // "已售", shop 42 gives "shop-sold-42", and any status other than "已售" maps to "stock".
    val scopeKey = remember(filterScopeKey, status, isMarket, currentShopId) {
        filterScopeKey.trim().ifBlank {
            "${if (isMarket) "market" else "shop"}-${if (status == "已售") "sold" else "stock"}-$currentShopId"
        }
    }
    val stateKey = remember(scopeKey) { "minishop.shopcars.$scopeKey" }

    // Rebuilt only when either scroll state changes, so the connection always drives the current
    // outer ScrollState.
    val nestedScrollConnection = remember(scrollState, listState) {
        object : NestedScrollConnection {
            // 上滑时先让外层 scrollState 消费滚动，直到其到达最大值
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A negative y is an upward drag. dispatchRawDelta gets the flipped sign and
                // returns how much the outer state moved, which is reported back in the drag's
                // sign. Example: available -30 with 10 px left gives dispatchRawDelta(30) = 10,
                // Offset(0, -10), and the list receives the other -20.
                if (available.y < 0f && scrollState.value < scrollState.maxValue) {
                    val remaining = -scrollState.dispatchRawDelta(-available.y)
                    return Offset(0f, remaining)
                }
                return Offset.Zero
            }

            // 下滑时把列表未消费的部分交给外层 scrollState
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Only drag the list did not use reaches here, so the outer page scrolls back down
                // only once the list is at its top. Example: available 25 with value 15 gives
                // dispatchRawDelta(-25) = -15, and Offset(0, 15) is reported consumed.
                if (available.y > 0f && scrollState.value > 0) {
                    val remaining = -scrollState.dispatchRawDelta(-available.y)
                    return Offset(0f, remaining)
                }
                return Offset.Zero
            }
        }
    }

    // Reloads when the state was never initialized, is bound to another tab or shop, or its first
    // page never loaded successfully; otherwise the kept cars and position are reused as they are.
    LaunchedEffect(status, currentShopId) {
        val stateBelongsToCurrentTab = state.boundStatus == status && state.boundShopId == currentShopId
        if (!state.initialized || !stateBelongsToCurrentTab || !state.firstPageLoadedSuccessfully) {
            if (!stateBelongsToCurrentTab) {
                // Raising the version before clearing means any load that compares against
                // loadRequestVersion, as applyCarSortEvent's does, discards results started for
                // the previous tab or shop.
                state.loadRequestVersion += 1
                state.loading = false
                state.loadingMore = false
                state.firstPageLoadedSuccessfully = false
                state.cars = emptyList()
                state.totalCount = 0
                state.pageNum = 1
                state.lastPage = true
            }
            state.initialized = true
            state.boundStatus = status
            state.boundShopId = currentShopId
            // Recording the version here makes the refresh effect below see it as handled, so a
            // first entry does not load twice.
            state.lastRefreshVersion = refreshVersion
            loadFirstPage(state, currentShopId, scope, status, onCount, listState, true)
        }
    }
    LaunchedEffect(refreshVersion) {
        // When state already belonged to this tab, only a version bumped while away triggers work.
        // Example: stored 3, parent passes 4, so the first page reloads with the current params
        // and 4 is stored.
        if (state.initialized && refreshVersion != state.lastRefreshVersion) {
            state.lastRefreshVersion = refreshVersion
            loadFirstPage(state, currentShopId, scope, status, onCount, listState, true, state.params)
        }
    }
    // The list's events: a car changed on its page, a car moved to the top or bottom, a search, the
    // details page opened (its transition settled, which frees the list for the next tap), home.
    DisposableEffect(state, status, currentShopId) {
        // Keyed on state, status and shop id, so the listeners are re-registered with fresh
        // captures whenever one changes, and removed on leaving.
        carsDisposableEffect(status, currentShopId, state, scope, onCount, listState, scrollState, latestMultiPane)
    }
    DisposableEffect(scopeKey, status, currentShopId) {
        onDispose {
            // In multi-pane mode the pressed key is kept across a scope change or leaving; in
            // single-pane mode it is cleared.
            if (!latestMultiPane.value) state.navigationPressedKey = ""
        }
    }
    // Switching back to single pane clears the pressed key at once.
    LaunchedEffect(multiPane) { if (!multiPane) state.navigationPressedKey = "" }
    // Sort events posted while no listener was registered are taken once per scope and handled the
    // same way as live ones, top before bottom.
    LaunchedEffect(scopeKey) {
        EventUtil.consumeSticky("shop.car.toTop")?.let { applyCarSortEvent(status, state, currentShopId, scope, onCount, listState, scrollState, it, false) }
        EventUtil.consumeSticky("shop.car.toBottom")?.let { applyCarSortEvent(status, state, currentShopId, scope, onCount, listState, scrollState, it, true) }
    }

    // Pending params and the scroll flag are read, then cleared before loading, so a later signal
    // cannot reuse them; null pending params fall back to the current params.
    LaunchedEffect(state.pendingReloadSignal) {
        if (state.pendingReloadSignal > 0L) {
            val reloadParams = state.pendingReloadParams ?: state.params
            val scrollToTop = state.pendingReloadScrollTop
            state.pendingReloadParams = null
            state.pendingReloadScrollTop = false
            loadFirstPage(
                state,
                currentShopId,
                scope,
                status,
                onCount,
                listState,
                true,
                reloadParams,
                scrollToTop,
            )
        }
    }

    LaunchedEffect(tabSwitchRefreshSignal) {
        // Re-entering composition relaunches this effect with the same value, so the
        // handled-signal check stops a repeated reset; zero means no signal.
        if (tabSwitchRefreshSignal > 0L && tabSwitchRefreshSignal != state.handledTabSwitchSignal) {
            state.handledTabSwitchSignal = tabSwitchRefreshSignal
            // Stored shelf params are reset, then read back so search text, chips and the load all
            // use the same reset values, and the list jumps to the top before the request starts.
            resetProductShelfParams(status, currentShopId)
            val resetParams = currentProductShelfParams(status, currentShopId)
            state.searchText = ""
            syncSelectedList(state, resetParams)
            listState.scrollToItem(0)
            loadFirstPage(
                state,
                currentShopId,
                scope,
                status,
                onCount,
                listState,
                true,
                resetParams,
                true,
            )
        }
    }
    LaunchedEffect(returnShakeSignal) {
        if (returnShakeSignal > 0L && state.hasPendingDetailsReturnPosition) {
            // Example: a saved index of 12 with 5 cars becomes 4, a negative offset becomes 0, and
            // an empty list gives index 0.
            val lastIndex = kotlin.math.max(state.cars.lastIndex, 0)
            val targetIndex = state.detailsReturnItemIndex.coerceIn(0, lastIndex)
            val targetOffset = kotlin.math.max(state.detailsReturnItemOffset, 0)
            // Two frames pass before the jump, so it happens after the list has been through
            // layout with the current cars.
            withFrameNanos { }
            withFrameNanos { }
            listState.scrollToItem(targetIndex, targetOffset)
            // The saved position is updated too, so a later restore from state lands on the same
            // row; the pending flag is cleared so the same return is applied only once.
            state.firstVisibleItemIndex = targetIndex
            state.firstVisibleItemScrollOffset = targetOffset
            state.hasPendingDetailsReturnPosition = false
        }
    }
    LaunchedEffect(shouldLoadMore) { if (shouldLoadMore) loadNextPage(state, currentShopId, scope, status, onCount) }
    LaunchedEffect(state.listTopResetVersion) {
        val token = state.listTopResetVersion
        // The token is marked handled before waiting a frame, so a repeat launch with the same
        // version does nothing.
        if (token > 0 && token != state.handledListTopResetVersion) {
            state.handledListTopResetVersion = token
            withFrameNanos { }
            state.firstVisibleItemIndex = 0
            state.firstVisibleItemScrollOffset = 0
            listState.scrollToItem(0)
        }
    }
    LaunchedEffect(listState, state) {
        // Keeps the saved position current while scrolling; distinctUntilChanged skips writes of
        // an unchanged pair.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                state.firstVisibleItemIndex = index
                state.firstVisibleItemScrollOffset = offset
            }
    }
    DisposableEffect(listState, state) {
        onDispose {
            // Also captures the final position in case the last scroll was never emitted by the
            // collector.
            state.firstVisibleItemIndex = listState.firstVisibleItemIndex
            state.firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
        }
    }
    Box(Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        Column(Modifier.fillMaxSize()) {
            // Chips come from the explicit selected list, or are derived from params when that
            // list is empty.
            val selectedItems = state.selectedList.ifEmpty { state.params.toShopFilterSelectedList() }
            ShopFilter(
                isMarket,
                state.carportCount,
                emptyList(),
                false,
                state.searchText,
                { text -> state.searchText = text },
                { keyword -> submitSearch(state, status, currentShopId, scope, onCount, listState, keyword) },
                { keyword -> submitSearch(state, status, currentShopId, scope, onCount, listState, keyword) },
                {
                    // The share page receives the current shelf filter after default
                    // normalization, together with the tab status and store id.
                    onNavigate(
                        "pages/shop/share/shop/shop",
                        mapOf(
                            "shareShopCarsFilter" to currentProductShelfParamsForState(state, status, currentShopId)
                                .normalizeShopFilterDefaults()
                                .copy(1),
                            "shareShopCarsStatus" to status,
                            "shareShopStoreId" to currentShopId
                        )
                    )
                },
                { openShopPicker(status, currentShopId, shopRef, state, stateKey, onNavigate) },
                { openBrandPicker(status, currentShopId, state, scope, onNavigate, stateKey) },
                { openCarportPicker(status, currentShopId, state, stateKey, onNavigate) },
                { openSortPicker(status, currentShopId, shopRef, state, stateKey, onNavigate) },
                { openPricePicker(status, currentShopId, state, stateKey, onNavigate) },
                { openFilterPage(onNavigate, state, status, currentShopId, stateKey) },
                { onNavigate("pages/book/adjust_price/adjust_price/adjust_price", mapOf("isBook" to false, "storeId" to currentShopId)) },
                { index -> removeSelected(state, status, currentShopId, index) },
                {
                    // Same reset sequence as the selected filter bar's clear action below, but
                    // without the jump to the first item before loading.
                    resetProductShelfParams(status, currentShopId)
                    val params = currentProductShelfParams(status, currentShopId)
                    state.searchText = ""
                    syncSelectedList(state, params)
                    loadFirstPage(state, currentShopId, scope, status, onCount, listState, true, params, true)
                },
            )
            ShopCarsSelectedFilterBar(
                selectedItems,
                { index -> removeSelected(state, status, currentShopId, index) },
                {
                    resetProductShelfParams(status, currentShopId)
                    val params = currentProductShelfParams(status, currentShopId)
                    state.searchText = ""
                    syncSelectedList(state, params)
                    loadFirstPage(state, currentShopId, scope, status, onCount, listState, true, params, true)
                },
            )
            // weight(1f) gives the list all the height left below the two filter bars.
            Box(Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0))) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().nestedScroll(nestedScrollConnection),
                    state = listState,
                ) {
                    carsList(
                        state = state,
                        listState = listState,
                        status = status,
                        scope = scope,
                        shop = shopRef,
                        liveFlags = liveFlags,
                        bindKs = bindKsLiveAccount,
                        onNavigate = onNavigate,
                        canShowShopCarStockButton = canShowShopCarStockButton,
                        canShowKuaishouCarStockButton = canShowKuaishouCarStockButton,
                        canShowWeChatCarStockButton = canShowWeChatCarStockButton,
                        syncStatus = showSyncStatus,
                    )
                }
            }
        }
        // The back-to-top button fades in and out over 180 ms whenever showBackToTop flips.
        AnimatedVisibility(
            visible = showBackToTop,
            modifier = Modifier.align(Alignment.BottomEnd).padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 80.dp),
            enter = fadeIn(animationSpec = tween(180)),
            exit = fadeOut(animationSpec = tween(180))
        ) { ToTopButton(scope, listState, this) }
    }
}

/**
 * Registers six bus listeners that share the same state, scope and list states, and returns an
 * EventOffDisposable holding every key so all six are removed together.
 */
private fun DisposableEffectScope.carsDisposableEffect(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    scope: CoroutineScope,
    onSearchCurrentChange: (Long, Int) -> Unit,
    listState: LazyListState,
    columnScrollState: ScrollState,
    pendingRouteTransition: State<Boolean>
): DisposableEffectResult {
    // With a positive sbId the list reloads only if that car is loaded, matched by sbId or billId;
    // a non-positive id reloads unconditionally.
    val refreshInfoKey: String = EventUtil.on("minishop-refreshCarsInfo") { payload ->
        val map = asMap(payload)
        val sbId = asLong(map?.get("sbId"))
        if (sbId > 0L) {
            val car = state.cars.lastOrNull { item -> item.sbId.toLong() == sbId || item.billId.toLong() == sbId }
            if (car != null) {
                loadFirstPage(state, shopId, scope, status, onSearchCurrentChange, listState, true, state.params)
            }
        } else {
            loadFirstPage(state, shopId, scope, status, onSearchCurrentChange, listState, true, state.params)
        }
    }
    val toTopKey: String = EventUtil.on("shop.car.toTop") { payload ->
        applyCarSortEvent(
            status,
            state,
            shopId,
            scope,
            onSearchCurrentChange,
            listState,
            columnScrollState,
            payload,
            false
        )
    }
    val toBottomKey: String = EventUtil.on("shop.car.toBottom") { payload ->
        applyCarSortEvent(
            status,
            state,
            shopId,
            scope,
            onSearchCurrentChange,
            listState,
            columnScrollState,
            payload,
            true
        )
    }
    // Status "已售" listens for the sold search event and every other status for the stock search
    // event.
    val searchEvent = if (status == "已售") "shop.sold.search" else "shop.stock.search"
    val searchKey: String = EventUtil.on(searchEvent) { payload ->
        val keyword = payload?.toString().orEmpty()
        state.searchText = keyword
        submitSearch(state, status, shopId, scope, onSearchCurrentChange, listState, keyword)
    }
    val routeFinishedKey: String = EventUtil.on("main.routeTransition.finished") { payload ->
        val source = payload as? Map<*, *>
        // Only non-zero request ids are forwarded; completeNavigationTransition then ignores ids
        // that do not match the stored one.
        val requestId = asLong(source?.get("__routeTransitionRequestId"))
        if (requestId != 0L) {
            completeNavigationTransition(state, pendingRouteTransition, requestId)
        }
    }
    val goHomeKey: String = EventUtil.on("mainGoHomeRefresh") { _ ->
        if (pendingRouteTransition.value) state.navigationPressedKey = ""
    }
    // Each listener is removed by the key its registration returned, under the same event name.
    // searchEvent is passed so the right search event is removed.
    return EventOffDisposable(refreshInfoKey, toTopKey, toBottomKey, searchEvent, searchKey, routeFinishedKey, goHomeKey)
}

// Applies a sort event for a single car to the current list of the given status.
internal fun applyCarSortEvent(
    status: String,
    state: ShopCarsState,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    mainScrollState: ScrollState,
    payload: Any?,
    suppressFallback: Boolean,
) {
    // The payload must be a map with a positive sbId. "在售" counts as "库存", a blank saleStatus
    // applies to any tab, and a different status is ignored.
    val sortEvent = asMap(payload) ?: return
    val targetId = asLong(sortEvent["sbId"])
    if (targetId <= 0L) return
    val saleStatus = asString(sortEvent["saleStatus"]).trim().let { if (it == "在售") "库存" else it }
    if (saleStatus.isNotBlank() && saleStatus != status) return
    // The bottom move is done locally. An unknown car reloads the first page. If every page is
    // loaded, the car moves to the end; otherwise it is removed, since its place lies in unloaded
    // pages. Example: [A,B,C] with target A gives [B,C,A] if lastPage, [B,C] if not.
    if (suppressFallback) {
        val oldIndex = state.cars.indexOfFirst { it.sbId.toLong() == targetId || (it.billId.toLong() != 0L && it.billId.toLong() == targetId) }
        if (oldIndex < 0) {
            loadFirstPage(state, shopId, scope, status, onCount, listState, true, state.params)
            return
        }
        if (state.lastPage && oldIndex == state.cars.lastIndex) return
        val nextList = state.cars.toMutableList()
        val item = nextList.removeAt(oldIndex)
        if (state.lastPage) nextList.add(item)
        state.cars = nextList
        return
    }
    // The top move reloads page 1, twenty cars, with normalized params, then puts the target
    // first.
    val oldCars = state.cars
    val previouslyExisting = oldCars.firstOrNull { it.sbId.toLong() == targetId || (it.billId.toLong() != 0L && it.billId.toLong() == targetId) }
    val targetParams = state.params.normalizeShopFilterDefaults().copy(pageIndex = 1)
    // Claiming a new version means any load started later overrides this one, and the check after
    // the request drops the result if the tab, shop or store id changed or the request failed.
    val requestVersion = state.loadRequestVersion + 1
    state.loadRequestVersion = requestVersion
    state.loading = true
    state.loadingMore = false
    scope.launch {
        try {
            val result = requestCarsPage(status, shopId, 1, 20, targetParams)
            if (requestVersion != state.loadRequestVersion || state.boundShopId != shopId || state.boundStatus != status) return@launch
            if (shopService.getStoreId() != shopId || !result.success) return@launch
            // An empty response keeps the old cars. A target missing from the fresh page is
            // re-added from the old list before moving. Example: result [X,Y] with old target A
            // gives [X,Y,A], then [A,X,Y].
            val list = if (result.list.isNotEmpty()) result.list.toMutableList() else oldCars.toMutableList()
            var targetIndex = list.indexOfFirst { it.sbId.toLong() == targetId || (it.billId.toLong() != 0L && it.billId.toLong() == targetId) }
            if (targetIndex < 0 && previouslyExisting != null) {
                list.add(previouslyExisting)
                targetIndex = list.lastIndex
            }
            if (targetIndex >= 0) {
                val target = list.removeAt(targetIndex)
                list.add(0, target)
            }
            state.cars = list
            // Filter conditions and the carport count change only on a non-empty response, or when
            // nothing was shown before, so an empty reply keeps the filter data of the existing
            // cars.
            if (result.list.isNotEmpty() || oldCars.isEmpty()) {
                state.condition = result.condition
                state.carportCount = result.condition.carport.size
            }
            // A positive server total is used; otherwise the larger of the old total and the list
            // size, so totals 0, old 7 and a list of 3 give 7.
            state.totalCount = result.condition.totals.takeIf { it > 0 } ?: maxOf(state.totalCount, list.size)
            state.lastPage = result.lastPage
            state.pageNum = 1
            state.searchText = targetParams.search
            syncSelectedList(state, targetParams)
            state.params = targetParams
            onCount(shopId, state.totalCount)
            // After one frame the outer page scrolls to its end so the list area is fully shown,
            // then the list jumps to the moved car at index 0.
            withFrameNanos { }
            mainScrollState.scrollTo(mainScrollState.maxValue)
            if (list.isNotEmpty()) {
                listState.scrollToItem(0)
            }
            state.firstVisibleItemIndex = 0
            state.firstVisibleItemScrollOffset = 0
        } finally {
            // Only the request still owning the version clears the loading flags, so a newer
            // load's flags are left alone.
            if (requestVersion == state.loadRequestVersion) {
                state.loading = false
                state.loadingMore = false
            }
        }
    }
}

// Car rows of the list: each car is drawn by ShopCarItemContent with its live reason filled in.
internal fun LazyListScope.carsList(
    state: ShopCarsState,
    listState: LazyListState,
    status: String,
    scope: CoroutineScope,
    shop: Shop?,
    liveFlags: List<Boolean>,
    bindKs: Boolean,
    onNavigate: (String, Map<String, Any>) -> Unit,
    canShowShopCarStockButton: Boolean,
    canShowKuaishouCarStockButton: Boolean,
    canShowWeChatCarStockButton: Boolean,
    syncStatus: Boolean,
) {
    // Rows are keyed by shakeKey(status) so they keep identity when cars are reordered.
    // ShopCarItemContent returns a composable, invoked right away, and receives both the car with
    // its live reason and the raw car.
    items(state.cars, key = { car -> car.shakeKey(status) }) { car ->
        ShopCarItemContent(
            status, state, car.shakeKey(status), car.withLiveReason(shop, liveFlags, bindKs), liveFlags, syncStatus,
            canShowShopCarStockButton, canShowKuaishouCarStockButton, canShowWeChatCarStockButton,
            onNavigate, listState, scope, car,
        )()
    }
}

/**
 * Copies the same index and offset pair the collector in ShopCars keeps, for callers that need it
 * saved at a particular moment.
 */
fun saveScrollPosition(
    state: ShopCarsState,
    listState: LazyListState,
) {
    state.firstVisibleItemIndex = listState.firstVisibleItemIndex
    state.firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
}

internal fun clearNavigationPress(
    state: ShopCarsState,
    requestId: Long,
) {
    // Acts only for the transition still on record; for example, a stored id of 5 ignores a call
    // with id 4.
    if (state.navigationTransitionRequestId != requestId) return
    state.navigationPressedKey = ""
    state.navigationTransitionRequestId = 0L
}

/**
 * Same id guard as clearNavigationPress, but the pressed key is cleared only when transition is
 * false, while a matching id is cleared either way; with latestMultiPane passed in, the key stays
 * highlighted in multi-pane mode.
 */
internal fun completeNavigationTransition(
    state: ShopCarsState,
    transition: State<Boolean>,
    requestId: Long,
) {
    if (state.navigationTransitionRequestId != requestId) return
    if (!transition.value) {
        state.navigationPressedKey = ""
    }
    state.navigationTransitionRequestId = 0L
}
