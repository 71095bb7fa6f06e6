package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import cn.valrorio.common.services.shopManagerService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.pages.home.components.ShopCarsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun syncData(
    state: ShopPageState,
) {
    state.bindShop(storeId = shopService.storeId)
}

private fun bindCurrentUserState(
    state: ShopPageState,
    scope: CoroutineScope,
    scrollState: ScrollState,
    scrollToTop: Boolean = false,
) {
    val userId = userService.runtimeUserId
    // Same user keeps the existing page state; only a user change resets it.
    if (state.boundUserId == userId) return
    state.resetForUser(userId = userId)
    if (scrollToTop) {
        scope.launch { scrollState.scrollTo(0) }
    }
}

private fun reloadData(
    state: ShopPageState,
    scope: CoroutineScope,
    scrollState: ScrollState,
) {
    bindCurrentUserState(
        state = state,
        scope = scope,
        scrollState = scrollState,
        scrollToTop = true,
    )
    reloadShopData(
        state = state,
        scope = scope,
    )
}

// Prefers the minishop shared snapshot, falling back to the shop manager's shop, when it matches the current store.
private fun applyMinishopSnapshot(state: ShopPageState) {
    val storeId = shopService.storeId
    val minishopState = shopService.minishopState
    val snapshot = minishopState.shop
        ?.takeIf { minishopState.currentShopId == storeId }
        ?: shopManagerService.shop?.takeIf { it.storeId == storeId }
        ?: return
    state.bindShop(storeId = storeId)
    applyShopSnapshot(
        state = state,
        shop = snapshot,
    )
}

private fun refreshEntry(
    state: ShopPageState,
    scope: CoroutineScope,
    scrollState: ScrollState,
    tabSwitch: Boolean = false,
    includeRemote: Boolean = true,
) {
    bindCurrentUserState(
        state = state,
        scope = scope,
        scrollState = scrollState,
        scrollToTop = true,
    )
    if (tabSwitch) {
        // nanoTime yields a new value on each switch, so observers see a change even on repeated
        // tab taps.
        state.tabSwitchRefreshSignal = System.nanoTime()
    }
    applyMinishopSnapshot(state = state)
    // Reloads only when no snapshot supplied a shop and no load is already running.
    if (state.shop == null && !state.loading) {
        reloadShopData(
            state = state,
            scope = scope,
        )
    }
    // Skips the remote check when a cached shop is enough or one is already running, so fetches
    // never overlap.
    if ((!includeRemote && state.shop != null) || state.entryRemoteRefreshing) return
    state.entryRemoteRefreshing = true
    scope.launch {
        try {
            val refreshed = withContext(Dispatchers.IO) { fetchEntryRefreshed() }
            // A full reload runs only when the remote check reports nothing refreshed and no load
            // is in progress.
            if (!refreshed && !state.loading) {
                reloadShopData(state = state, scope = scope)
            }
        } finally {
            // Cleared in finally so a failed or cancelled fetch does not block later entry
            // refreshes.
            state.entryRemoteRefreshing = false
        }
    }
}

private fun refreshByPull(
    state: ShopPageState,
    scope: CoroutineScope,
) {
    // Ignores a pull while any refresh or load runs; onComplete clears the flag.
    if (state.refreshing || state.loading) return
    state.refreshing = true
    reloadShopData(
        state = state,
        scope = scope,
        onComplete = { state.refreshing = false },
    )
}

// Resets the navigation selection of every car list except the given one.
private fun clearCarNavigationSelections(
    state: ShopPageState,
    except: ShopCarsState? = null,
) {
    // Identity comparison; with a null except every list is cleared.
    listOf(state.stockCarsState, state.soldCarsState, state.marketStockCarsState)
        .filter { it !== except }
        .forEach {
            it.navigationPressedKey = ""
            it.navigationTransitionRequestId = 0L
        }
}

private fun navigatePreservingPage(
    state: ShopPageState,
    scrollState: ScrollState,
    clearSelections: Boolean,
    navigate: (String, Map<String, Any>) -> Unit,
    url: String,
    params: Map<String, Any>,
) {
    // Saves the scroll offset before leaving so the page can restore it on return.
    state.pageReturnScrollValue = scrollState.value
    state.hasPendingPageReturnScroll = true
    if (clearSelections) {
        // Keeps the selection of the car list the details page was opened from.
        val keep = if (url == "pages/shop/car/details/details") {
            if (state.shop?.market == true) {
                state.marketStockCarsState
            } else if (params["saleStatus"]?.toString() == "\u5df2\u552e") {
                state.soldCarsState
            } else {
                state.stockCarsState
            }
        } else {
            null
        }
        clearCarNavigationSelections(state = state, except = keep)
    }
    navigate(url, params)
}

private fun openShopsDrawer(
    state: ShopPageState,
    onShowShops: (Boolean) -> Unit,
) {
    // Incrementing gives a fresh value each time so the selector's pressed state is reset.
    state.shopSelectorPressResetSignal += 1L
    onShowShops(true)
}

private fun switchPanel(
    state: ShopPageState,
    panel: Int,
) {
    var target = panel
    // Market shops only have two panels.
    if (state.shop?.market == true && target > 1) {
        target = 0
    }
    val previous = state.swiperIndex
    state.swiperIndex = target
    // Intro scroll resets only when panel 1 is newly entered, not on a repeated switch to it.
    if (state.shop?.market == true && target == 1 && previous != 1) {
        state.marketIntroScrollIndex = 0
        state.marketIntroScrollOffset = 0
        state.marketIntroScrollResetSignal += 1L
    }
    if (target == 2) {
        state.businessScrollResetSignal += 1L
    }
}

private fun ignoreBooleanCallback(value: Boolean) = Unit

private fun ignoreEventCallback(
    type: String,
    data: Map<String, Any>,
) = Unit

@Composable
internal fun bindShopEvents(
    scope: CoroutineScope,
    state: ShopPageState,
    scrollState: ScrollState,
) {
    // Listeners are registered once per scope, state and scrollState combination and removed in
    // onDispose, so a change of any key re-subscribes.
    DisposableEffect(scope, state, scrollState) {
        fun handleShopTab() {
            clearCarNavigationSelections(state = state)
            syncData(state = state)
            scope.launch { scrollState.animateScrollTo(0) }
            state.postersRefreshSignal = System.nanoTime()
            refreshEntry(
                state = state,
                scope = scope,
                scrollState = scrollState,
                tabSwitch = true,
                includeRemote = false,
            )
        }

        fun handleShopReload(data: Any?) {
            syncData(state = state)
            val sources = setOf("company_intro", "shop_img")
            // These sources need a full reload with scroll to top; other sources only refresh the
            // entry.
            if (data.shopReloadSource() in sources) {
                reloadData(state = state, scope = scope, scrollState = scrollState)
            } else {
                refreshEntry(state = state, scope = scope, scrollState = scrollState)
            }
        }

        val onTab = EventUtil.on("shop.onTab") {
            handleShopTab()
        }
        // The listener is registered first, then a sticky tab event posted before this effect ran
        // is consumed and handled once here.
        val consumedOnTab = EventUtil.consumeSticky("shop.onTab")
        if (consumedOnTab != null) {
            handleShopTab()
        }
        val onDataReload = EventUtil.on("shop.data.reload") {
            syncData(state = state)
            applyMinishopSnapshot(state = state)
            // Marks the current minishop refresh token as handled by this reload.
            state.handledShopRefreshToken = shopService.minishopState.refreshToken
            reloadData(state = state, scope = scope, scrollState = scrollState)
        }
        val onReload = EventUtil.on("shop.reload") { data ->
            handleShopReload(data)
        }
        val onReturnShake = EventUtil.on("minishop-returnShake") {
            state.shopCarsReturnShakeSignal = System.currentTimeMillis()
        }
        val onTabIndex = EventUtil.on("shop.tabIndex") { data ->
            val index = data.shopEventMap()["index"].shopEventInt()
            switchPanel(state = state, panel = index)
        }
        val offShopChange = shopManagerService.onShopChange { storeId ->
            state.bindShop(storeId = storeId)
            reloadData(state = state, scope = scope, scrollState = scrollState)
        }
        // Sticky reload events are drained after all listeners are registered, so events sent
        // earlier still reach this page.
        val consumedDataReload = EventUtil.consumeSticky("shop.data.reload")
        if (consumedDataReload != null) {
            syncData(state = state)
            applyMinishopSnapshot(state = state)
            state.handledShopRefreshToken = shopService.minishopState.refreshToken
            reloadData(state = state, scope = scope, scrollState = scrollState)
        }
        val consumedReload = EventUtil.consumeSticky("shop.reload")
        if (consumedReload != null) {
            handleShopReload(consumedReload)
        }
        onDispose {
            EventUtil.off(onTab)
            EventUtil.off(onDataReload)
            EventUtil.off(onReload)
            EventUtil.off(onReturnShake)
            EventUtil.off(onTabIndex)
            offShopChange()
        }
    }
}
