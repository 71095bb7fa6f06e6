/*
 * Builds the shop home screen in Compose: a state holder seeded from a cached shop snapshot, and a
 * page that stacks a fading background image, a pull-to-refresh scroll column (header, tab row,
 * panel) and an overlaid navigation bar. Data moves from shopService and shopManagerService into
 * ShopPageState through bindShop, applyMinishopSnapshot and reloadShopData, and the composables
 * read that state and call helpers that change it. Refreshes start from first composition, from
 * changed signal parameters, and from EventUtil events that bindShopEvents registers and
 * unregisters on dispose. Navigation goes through navigatePreservingPage, which saves the scroll
 * offset so a later return-shake signal can restore it.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.shopManagerService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.ShopNavBar
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.pages.home.components.ShopCarsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.verticalScroll
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.services.shopSoldCarService
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.pages.home.components.ShopBoard
import cn.valrorio.shop.pages.home.components.ShopBoardState
import cn.valrorio.shop.pages.home.components.ShopHeader
import cn.valrorio.shop.pages.home.components.ShopPosters
import cn.valrorio.shop.pages.home.components.ShopPostersState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.shop.pages.home.components.MarketPanel
import cn.valrorio.shop.pages.home.components.ShopPanel
import kotlin.collections.emptyMap
import kotlin.ranges.coerceAtMost
import androidx.compose.runtime.mutableIntStateOf
import cn.valrorio.common.services.ShopCorpInfo
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.shop.pages.home.components.PrizeGifIcon

/**
 * Picks the initial shop the same way applyMinishopSnapshot does, so a cached shop can be shown
 * before any load finishes. When neither the minishop snapshot nor the managed shop matches the
 * current store id, initialShop is null and the page starts empty.
 */
@Composable
fun rememberShopPageState(): ShopPageState {
    val userId = userService.runtimeUserId
    val shopId = shopService.getStoreId()
    val minishopState = shopService.getMinishopState()
    // Prefer the minishop snapshot when it belongs to the current store, else the managed shop
    val initialShop = minishopState.shop?.takeIf { minishopState.currentShopId == shopId }
        ?: shopManagerService.getShop()?.takeIf { it.storeId.toLong() == shopId }
    // Keyed only on the runtime user id. Switching stores keeps the same state object, and
    // ShopPage retargets it through bindShop; initialShop only matters when a new state is built
    // for a user.
    return remember(userId) {
        ShopPageState(userId, shopId, initialShop)
    }
}

/**
 * The two Long signal parameters act as edge triggers: each is compared with the last value
 * handled and acted on only when it is positive and different, so passing the same value again
 * does nothing. multiPane is forwarded as floatingVisible, which decides whether navigation clears
 * car-list selections.
 */
@Composable
fun ShopPage(
    state: ShopPageState = rememberShopPageState(),
    multiPane: Boolean = false,
    onShowDrawer: (Boolean) -> Unit = {},
    onShopChangedSignal: Long = 0L,
    onMinishopTabSwitchSignal: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val scrollState = state.pageScrollState
    val userId = userService.runtimeUserId
    val density = LocalDensity.current
    // Top offset of the content is the status-bar inset plus the 45dp nav content height. For
    // example, a 24dp status bar gives a 69dp spacer, so the scroll column starts just below the
    // overlaid ShopNavBar.
    val contentTopPadding = density.run {
        WindowInsets.statusBars.getTop(this).toDp()
    } + SHOP_HOME_NAV_CONTENT_HEIGHT
    // Scroll value is in pixels and is divided by 77, then clamped: at 0px the opacity is 0, at
    // 38.5px it is 0.5, and from 77px on it is 1. The background image uses 1 minus this value, so
    // the nav mask and the image cross-fade as the page scrolls.
    val navOpacity by animateFloatAsState(
        targetValue = (scrollState.value / SHOP_HOME_NAV_OPACITY_DISTANCE).coerceIn(0f, 1f),
        label = "ShopNavOpacity"
    )

    // Runs on first composition and again when the state object or user changes. A reload happens
    // if the state was never initialized, the store id changed, an unhandled refresh token
    // arrived, or the session portrait differs for the current store. Example: state bound to
    // store 5 while shopService now reports 8 gives shopChanged, so the state binds 8, applies the
    // snapshot, records the token and reloads.
    LaunchedEffect(state, userId) {
        bindCurrentUserState(state, scope, scrollState, true)

        val currentShopId = shopService.getStoreId()
        val sessionState = shopService.getMinishopState()
        // A store id of zero or below never counts as a change, so a missing store keeps the
        // previous binding.
        val shopChanged = currentShopId > 0 && currentShopId != state.currentShopId
        val managedShopChanged = sessionState.refreshToken > 0 &&
            sessionState.refreshToken != state.handledShopRefreshToken
        // Only compares portraits when the session's shop id is the current store, so a portrait
        // belonging to another store cannot trigger a reload.
        val managedShopPatched = currentShopId > 0 &&
            sessionState.currentShopId == currentShopId &&
            sessionState.storePortrait != state.storePortrait
        if (!state.initialized || shopChanged || managedShopChanged || managedShopPatched) {
            state.initialized = true
            state.bindShop(currentShopId)
            applyMinishopSnapshot(state)
            // Recording the token after handling it stops the same token from counting as
            // unhandled on the next run.
            state.handledShopRefreshToken = sessionState.refreshToken
            reloadData(state, scope, scrollState)
        }
    }

    // Starts from the incoming value, so a signal already present at first composition counts as
    // handled; only a later, different value triggers the block below.
    var handledShopSignal by remember { mutableStateOf(onShopChangedSignal) }
    LaunchedEffect(onShopChangedSignal) {
        if (onShopChangedSignal > 0L && onShopChangedSignal != handledShopSignal) {
            handledShopSignal = onShopChangedSignal
            // Rebinds to the store id shopService now holds before reloading. The timestamp
            // written to tabSwitchRefreshSignal only needs to differ from the previous value for
            // panels keyed on it to refresh.
            syncData(state)
            reloadData(state, scope, scrollState)
            state.tabSwitchRefreshSignal = System.currentTimeMillis()
        }
    }

    // Same edge-trigger pattern as the shop signal: the first value is treated as already handled.
    var handledTabSwitchSignal by remember { mutableStateOf(onMinishopTabSwitchSignal) }
    LaunchedEffect(onMinishopTabSwitchSignal) {
        if (
            onMinishopTabSwitchSignal > 0L &&
            onMinishopTabSwitchSignal != handledTabSwitchSignal
        ) {
            handledTabSwitchSignal = onMinishopTabSwitchSignal
            // The scroll-to-top animation runs in its own coroutine so the poster refresh and
            // refreshEntry are not delayed by it. With includeRemote false, a remote refresh runs
            // only when no shop is loaded yet.
            scope.launch { scrollState.animateScrollTo(0) }
            state.postersRefreshSignal = System.nanoTime()
            refreshEntry(state, scope, scrollState, includeRemote = false)
        }
    }

    // Triggered by the timestamp that the return-shake event stores. It does nothing unless
    // navigatePreservingPage left a pending return scroll.
    LaunchedEffect(state.shopCarsReturnShakeSignal) {
        if (state.shopCarsReturnShakeSignal <= 0L || !state.hasPendingPageReturnScroll) return@LaunchedEffect
        val targetScrollValue = state.pageReturnScrollValue.coerceAtLeast(0)
        // Wait two frames so the content has been laid out before restoring the scroll position
        withFrameNanos { }
        withFrameNanos { }
        // Clamps the saved offset to the current maxValue: a saved 1200px with a maxValue of 900px
        // scrolls to 900px. Clearing the flag afterwards keeps later shakes from scrolling again.
        scrollState.scrollTo(targetScrollValue.coerceAtMost(scrollState.maxValue))
        state.hasPendingPageReturnScroll = false
    }

    // Called on every composition, but its DisposableEffect re-registers listeners only when
    // scope, state or scrollState change.
    bindShopEvents(scope, state, scrollState)

    // Recomputed on each composition; the copy hides corp fields unless the corp info was resolved
    // for this same store id.
    val resolvedShop = state.shop.withVerifiedCorpInfo(state.corpInfo, state.corpInfoResolvedShopId)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        // 背景图作为最底层
        AsyncImage(
            model = storeBg(state.shop),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(125.dp)
                .alpha(1f - navOpacity),
            contentScale = ContentScale.Crop
        )

        // 前景内容
        Column(modifier = Modifier.fillMaxSize()) {
            // Reserves the status-bar and nav-bar height so the refresher content starts below the
            // overlaid ShopNavBar.
            Spacer(modifier = Modifier.height(contentTopPadding))

            // The spinner follows state.refreshing, which refreshByPull sets and its onComplete
            // callback clears; weight(1f) gives the refresher all height left under the spacer.
            Refresher(
                refreshing = state.refreshing,
                onRefresh = { refreshByPull(state, scope) },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                ShopPageRefresherContent(
                    scrollState = scrollState,
                    shop = resolvedShop,
                    state = state,
                    onShowDrawer = onShowDrawer,
                    floatingVisible = multiPane,
                    navigateTo = onNavigate
                )
            }
        }

        // Drawn after the Column inside the Box, so it sits on top of the scrolling content and
        // the background image.
        ShopNavBar(
            shop = resolvedShop,
            maskOpacity = navOpacity,
            shopSelectorPressResetSignal = state.shopSelectorPressResetSignal,
            onStoreSettingClick = { item -> openManager(state, scrollState, multiPane, onNavigate, item) },
            onOpenShops = { openShopsDrawer(state, onShowDrawer) },
            onStoreClick = { openPreview(state, scope, scrollState, multiPane, onNavigate) },
            modifier = Modifier.align(Alignment.TopStart)
        )
    }

}

private const val DEFAULT_PORTRAIT_URL = "https://assets.example/app/46aeda5af72f44ba818423c6cb54799a.png"
/**
 * Scroll distance in pixels over which the nav mask goes from transparent to opaque.
 */
private const val SHOP_HOME_NAV_OPACITY_DISTANCE = 77f
/**
 * Height of the nav bar content below the status bar; it is added to the status-bar inset to
 * offset the page content.
 */
private val SHOP_HOME_NAV_CONTENT_HEIGHT = 45.dp

/**
 * Only rebinds the state to the store id shopService holds now; it loads nothing by itself.
 */
private fun syncData(
    state: ShopPageState,
) {
    state.bindShop(shopId = shopService.getStoreId())
}

/**
 * Compares the state's bound user with the runtime user and returns early when they match, so
 * repeated calls are cheap. On a mismatch the state is reset for the new user, and the optional
 * scroll to the top runs without animation in a launched coroutine.
 */
private fun bindCurrentUserState(
    state: ShopPageState,
    scope: CoroutineScope,
    scrollState: ScrollState,
    scrollToTop: Boolean = false,
) {
    val userId = userService.runtimeUserId
    if (state.boundUserId == userId) return
    state.resetForUser(userId = userId)
    if (scrollToTop) {
        scope.launch { scrollState.scrollTo(0) }
    }
}

/**
 * Binds the current user first, so a reload never fills a state object that still belongs to a
 * previous user.
 */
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
    val storeId = shopService.getStoreId()
    val minishopState = shopService.getMinishopState()
    val snapshot = minishopState.shop
        ?.takeIf { minishopState.currentShopId == storeId }
        ?: shopManagerService.getShop()?.takeIf { it.storeId.toLong() == storeId }
        ?: return
    // Reached only when a matching snapshot exists; otherwise the elvis return above leaves the
    // state's shop id and data as they were.
    state.bindShop(shopId = storeId)
    applyShopSnapshot(
        state = state,
        shop = snapshot,
    )
}

/**
 * Works in stages: user binding, cached snapshot, local reload when nothing is shown, then an
 * optional remote refresh. Example: a tab switch with a cached shop applies the snapshot and
 * stops, while the same call with no cached shop starts a local reload and also a remote refresh.
 */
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
        state.tabSwitchRefreshSignal = System.nanoTime()
    }
    applyMinishopSnapshot(state = state)
    // A local load starts only when no shop is shown and no load is already running, so
    // overlapping calls do not stack reloads.
    if (state.shop == null && !state.loading) {
        reloadShopData(
            state = state,
            scope = scope,
        )
    }
    // The remote step is skipped when the caller excluded it and a shop is already shown, or when
    // an earlier remote refresh is still running.
    if ((!includeRemote && state.shop != null) || state.entryRemoteRefreshing) return
    // The guard is set before launching and cleared in finally, so an exception or cancellation
    // inside the coroutine does not block later remote refreshes.
    state.entryRemoteRefreshing = true
    scope.launch {
        try {
            // refreshedShops runs on the IO dispatcher. When it reports false, a local reload
            // follows unless one is already in progress.
            val refreshed = withContext(Dispatchers.IO) { refreshedShops() }
            if (!refreshed && !state.loading) {
                reloadShopData(state = state, scope = scope)
            }
        } finally {
            state.entryRemoteRefreshing = false
        }
    }
}

/**
 * Ignores a pull while a refresh or load is running. The refreshing flag is cleared by the
 * onComplete callback handed to reloadShopData.
 */
private fun refreshByPull(
    state: ShopPageState,
    scope: CoroutineScope,
) {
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
    listOf(state.stockCarsState, state.soldCarsState, state.marketStockCarsState)
        .filter { it !== except }
        .forEach {
            it.navigationPressedKey = ""
            it.navigationTransitionRequestId = 0L
        }
}

/**
 * Saves the current scroll offset and marks a pending return before navigating. The return-shake
 * effect in ShopPage uses both to restore the position later. clearSelections receives
 * floatingVisible from the callers in this file.
 */
internal fun navigatePreservingPage(
    state: ShopPageState,
    scrollState: ScrollState,
    clearSelections: Boolean,
    navigate: (String, Map<String, Any?>) -> Unit,
    url: String,
    params: Map<String, Any?>,
) {
    state.pageReturnScrollValue = scrollState.value
    state.hasPendingPageReturnScroll = true
    if (clearSelections) {
        // Keeps the selection of the car list the details page was opened from.
        val keep = if (url == "pages/shop/car/details/details") {
            // Chooses which list keeps its selection. A market shop keeps the market stock list.
            // Otherwise a saleStatus equal to the escaped literal keeps the sold list, and
            // anything else keeps the stock list. Example: a non-market shop opening details with
            // that saleStatus resets only the stock and market selections.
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

/**
 * Bumping the counter lets components that observe shopSelectorPressResetSignal clear their
 * pressed state before the drawer opens with true.
 */
internal fun openShopsDrawer(
    state: ShopPageState,
    onShowShops: (Boolean) -> Unit,
) {
    state.shopSelectorPressResetSignal += 1L
    onShowShops(true)
}

internal fun switchPanel(
    state: ShopPageState,
    panel: Int,
) {
    var target = panel
    // Market shops only have two panels.
    if (state.shop?.market == true && target > 1) {
        // Example: a market shop asked for panel 2 falls back to panel 0.
        target = 0
    }
    val previous = state.swiperIndex
    state.swiperIndex = target
    // Entering the intro panel from another panel resets the saved intro scroll and bumps its
    // reset signal. Selecting panel 1 again while already on it keeps the position.
    if (state.shop?.market == true && target == 1 && previous != 1) {
        state.marketIntroScrollIndex = 0
        state.marketIntroScrollOffset = 0
        state.marketIntroScrollResetSignal += 1L
    }
    // Panel 2 bumps the business scroll reset on every selection, even when it was already
    // selected.
    if (target == 2) {
        state.businessScrollResetSignal += 1L
    }
}

private fun ignoreBooleanCallback(value: Boolean) = Unit

private fun ignoreEventCallback(
    type: String,
    data: Map<String, Any>,
) = Unit

/**
 * Registers the page's event listeners, then consumes each sticky event of the same name and
 * handles it immediately when consumeSticky returns a value, so an event posted before
 * registration is still acted on once. onDispose removes all five EventUtil listeners and calls
 * the shop-change unsubscribe function.
 */
@Composable
internal fun bindShopEvents(
    scope: CoroutineScope,
    state: ShopPageState,
    scrollState: ScrollState,
) {
    DisposableEffect(scope, state, scrollState) {
        // Tab re-entry clears every car-list selection, rebinds the store, animates to the top,
        // refreshes posters and runs refreshEntry as a tab switch without a forced remote call.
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
            // Example: a payload with source "shop_img" or "company_intro" gets a full reloadData.
            // Any other source, or a payload that is not a map, goes through refreshEntry with its
            // remote refresh.
            val sources = setOf("company_intro", "shop_img")
            if (data.shopReloadSource() in sources) {
                reloadData(state = state, scope = scope, scrollState = scrollState)
            } else {
                refreshEntry(state = state, scope = scope, scrollState = scrollState)
            }
        }

        val onTab = EventUtil.on("shop.onTab") {
            handleShopTab()
        }
        val consumedOnTab = EventUtil.consumeSticky("shop.onTab")
        if (consumedOnTab != null) {
            handleShopTab()
        }
        // Storing the session refresh token here stops ShopPage's LaunchedEffect from treating
        // that token as unhandled and reloading a second time.
        val onDataReload = EventUtil.on("shop.data.reload") {
            syncData(state = state)
            applyMinishopSnapshot(state = state)
            state.handledShopRefreshToken = shopService.getMinishopState().refreshToken
            reloadData(state = state, scope = scope, scrollState = scrollState)
        }
        val onReload = EventUtil.on("shop.reload") { data ->
            handleShopReload(data)
        }
        val onReturnShake = EventUtil.on("minishop-returnShake") {
            // Only records a timestamp; the LaunchedEffect in ShopPage keyed on this value does
            // the scroll restore.
            state.shopCarsReturnShakeSignal = System.currentTimeMillis()
        }
        val onTabIndex = EventUtil.on("shop.tabIndex") { data ->
            val index = data.shopEventMap()["index"].shopEventInt()
            switchPanel(state = state, panel = index)
        }
        // Uses the store id from the callback rather than re-reading shopService. The returned
        // function unsubscribes and is called in onDispose.
        val offShopChange = shopManagerService.onShopChange { storeId ->
            state.bindShop(shopId = storeId)
            reloadData(state = state, scope = scope, scrollState = scrollState)
        }
        // Handles a sticky data-reload with the same steps as the live listener above.
        val consumedDataReload = EventUtil.consumeSticky("shop.data.reload")
        if (consumedDataReload != null) {
            syncData(state = state)
            applyMinishopSnapshot(state = state)
            state.handledShopRefreshToken = shopService.getMinishopState().refreshToken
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

// Refresher body of the home shop page: the scrollable column that holds the header
// shell and the panel content, with its remembered callbacks.
@Composable
fun BoxScope.ShopPageRefresherContent(
    state: ShopPageState,
    scrollState: ScrollState,
    shop: Shop?,
    onShowDrawer: (Boolean) -> Unit,
    floatingVisible: Boolean,
    navigateTo: (String, Map<String, Any?>) -> Unit,
) {
    // BoxWithConstraints 提供 maxHeight，供 swiper 填满剩余空间
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Shares scrollState with ShopPage, so the header scrolls away and the nav opacity follows
        // this column's offset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Arguments are positional and must follow ShopPageHeaderShell's parameter order:
            // onShowShops, onStoreSettingClick, onShopSetting, onScore, onNavigate. Each lambda is
            // remembered on the values it captures, so it keeps its identity across
            // recompositions.
            ShopPageHeaderShell(
                shop,
                shop?.corpName.orEmpty(),
                state.curStocks,
                state.curSolds,
                state.soldCount,
                state.score,
                state.storePortrait,
                state.boardState,
                state.postersState,
                state.currentShopId,
                state.refreshVersion,
                state.postersRefreshSignal,
                state.shopSelectorPressResetSignal,
                remember(state, onShowDrawer) {
                    { openShopsDrawer(state, onShowDrawer) }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    {
                        // Store-setting click opens the manager route with index 1 and saves the
                        // page scroll first.
                        navigatePreservingPage(
                            state,
                            scrollState,
                            floatingVisible,
                            navigateTo,
                            "pages/manager/manager",
                            mapOf("index" to 1),
                        )
                    }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    {
                        // Portrait click opens the shop setting page.
                        navigatePreservingPage(
                            state,
                            scrollState,
                            floatingVisible,
                            navigateTo,
                            "pages/shop/manage/setting/setting",
                            emptyMap(),
                        )
                    }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    {
                        // Score badge click opens the score page.
                        navigatePreservingPage(
                            state,
                            scrollState,
                            floatingVisible,
                            navigateTo,
                            "pages/shop/manage/score/score/score",
                            emptyMap(),
                        )
                    }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    { route: String, params: Map<String, Any?> ->
                        navigatePreservingPage(state, scrollState, floatingVisible, navigateTo, route, params)
                    }
                },
            )

            // Positional arguments map to onSelect and onPrizeClick; tab indices go through
            // switchPanel, so market rules apply to them too.
            ShopPanelHeader(
                shop,
                state.swiperIndex,
                remember(state) {
                    { index: Int -> switchPanel(state, index) }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    { openPrizePage(state, scrollState, floatingVisible, navigateTo) }
                },
            )

            // Positional order must match ShopPanelContent. The height modifier sizes the panel to
            // the refresher viewport's maxHeight, so after the header scrolls off, the panel fills
            // the visible area.
            ShopPanelContent(
                shop,
                floatingVisible,
                state.currentShopId,
                state.swiperIndex,
                scrollState,
                state.refreshVersion,
                state.tabSwitchRefreshSignal,
                state.businessScrollResetSignal,
                state.marketIntroScrollResetSignal,
                state.marketIntroScrollIndex,
                state.marketIntroScrollOffset,
                state.shopCarsReturnShakeSignal,
                state.stockCarsState,
                state.soldCarsState,
                state.marketStockCarsState,
                Modifier.height(this@BoxWithConstraints.maxHeight),
                remember(state) {
                    { id: Long, index: Int -> updateCurStocks(state, id, index) }
                },
                remember(state) {
                    { id: Long, tabIndex: Int -> updateSoldCount(state, id, tabIndex) }
                },
                remember(state) {
                    { tabIndex: Int, tabOffset: Int -> updateMarketIntroScroll(state, tabIndex, tabOffset) }
                },
                remember(state) {
                    { index: Int -> onPanelSelected(state, index) }
                },
                remember(state, scrollState, floatingVisible, navigateTo) {
                    { route: String, params: Map<String, Any?> ->
                        navigatePreservingPage(state, scrollState, floatingVisible, navigateTo, route, params)
                    }
                },
            )
        }
    }
}

/**
 * Clears the sold figures when the store id is zero or below, the shop is a market, or the shop
 * hides its sold count. Otherwise it fetches the count in a coroutine. Example: a fetch launched
 * for store 12 that finishes after the user moved to store 15 is dropped by the check below.
 */
internal fun syncSoldCountIfNeeded(
    state: ShopPageState,
    shop: Shop,
    scope: CoroutineScope
) {
    val storeId = shop.storeId
    if (storeId <= 0L || shop.market || !shop.showSoldCount) {
        state.curSolds = null
        state.soldCount = 0
        return
    }
    scope.launch {
        val soldCount = syncShopSoldCount(storeId.toLong())
        // Ignore the result if the user has switched to another shop meanwhile.
        if (state.currentShopId == storeId.toLong()) {
            state.curSolds = soldCount
            state.soldCount = soldCount
        }
    }
}

/**
 * Returns null without any call when there is no runtime user or store id. On the IO dispatcher it
 * calls setShopScore with 0 once, then reads the score up to twice. It returns the first non-null
 * result, or null after both reads fail, taking about 200ms longer in that case.
 */
internal suspend fun syncShopScore(storeId: Long): Double? {
    val currentUserId = userService.getRuntimeUserId()
    if (currentUserId <= 0L || storeId <= 0L) {
        return null
    }
    return withContext(Dispatchers.IO) {
        shopService.setShopScore(currentUserId, storeId, 0)
        // Two attempts to read the score, waiting briefly before the second one.
        repeat(2) { attempt ->
            shopService.getShopScoreOrNull(currentUserId, storeId)?.let { return@withContext it }
            if (attempt == 0) {
                delay(200L)
            }
        }
        null
    }
}

/**
 * Requests page 1 with page size 1 and prefers the reported total. Example: a total of 37 gives
 * 37, a total of 0 with one returned row gives 1, and an empty result gives 0. A store id of zero
 * or below returns 0 without a request.
 */
private suspend fun syncShopSoldCount(storeId: Long): Int {
    if (storeId <= 0L) {
        return 0
    }
    val result = withContext(Dispatchers.IO) {
        shopSoldCarService.getList(storeId = storeId, pageNum = 1, pageSize = 1)
    }
    return result.condition.totals.takeIf { it > 0 } ?: result.list.size
}

// Header shell: lays out the shop header, board, posters, portrait image and score badge.
@Composable
private fun ShopPageHeaderShell(
    shop: Shop?,
    corpName: String,
    curStocks: Int?,
    curSolds: Int?,
    soldCount: Int,
    score: Double,
    storePortrait: String,
    boardState: ShopBoardState,
    postersState: ShopPostersState,
    currentShopId: Long,
    refreshVersion: Int,
    postersRefreshSignal: Long,
    shopSelectorPressResetSignal: Long,
    onShowShops: () -> Unit,
    onStoreSettingClick: () -> Unit,
    onShopSetting: () -> Unit,
    onScore: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // 头像和评分徽章相对于整个头部 Box 定位
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The 15dp top padding leaves room for the portrait, which is placed at the top of the
        // outer Box and overlaps the white card's rounded edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp) // 预留头像溢出的上方空间
                .clip(RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //顶部店铺名+切换
            ShopHeader(
                shop = shop,
                corpName = corpName,
                curStocks = curStocks,
                curSolds = curSolds,
                soldCount = soldCount,
                shopSelectorPressResetSignal = shopSelectorPressResetSignal,
                onShowShops = onShowShops,
                onStoreSettingClick = { onStoreSettingClick() },
            )
            Spacer(Modifier.height(5.dp))
            // 看板
            ShopBoard(
                state = boardState,
                currentShopId = currentShopId,
                minishopRefreshToken = refreshVersion,
                onNavigate = onNavigate
            )
            //轮播图（banner）
            ShopPosters(
                currentShopId = currentShopId,
                refreshSignal = postersRefreshSignal,
                state = postersState,
                onNavigate = onNavigate
            )
        }
        // A blank portrait uses the fixed image address instead. The drawable is used both as the
        // placeholder while loading and as the error image.
        val img = storePortrait.ifBlank { "https://download.example/app/46aeda5af72f44ba818423c6cb54799a.png" }
        val fallback = painterResource(R.drawable.portrait)
        AsyncImage(model = img,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 20.dp)
                .size(55.dp)
                .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .clickable { onShopSetting() },
            placeholder = fallback,
            error = fallback,
            contentScale = ContentScale.Crop
        )
        // The portrait is 55dp tall and starts at the top, so a 60dp offset places the badge 5dp
        // below it on the same right edge.
        ShopScoreBadge(
            score = score,
            onClick = onScore,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = 60.dp)
        )
    }
}

/**
 * Renders a title, a description and an optional action line; the action appears only when
 * actionText is non-blank and onAction is non-null.
 */
@Composable
private fun ShopStateCard(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(defaultCardRadius))
            .padding(defaultCardPadding),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(text = title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        Text(text = description, fontSize = 11.sp, color = Color(0xFF666666))
        if (!actionText.isNullOrBlank() && onAction != null) {
            Text(
                text = actionText,
                fontSize = 12.sp,
                color = colorResource(R.color.colorPrimary),
                modifier = Modifier.clickable { onAction() },
            )
        }
    }
}

private val defaultCardRadius = 10.dp
private val defaultCardPadding = 5.dp

@Composable
private fun ShopScoreBadge(
    score: Double,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Press feedback is anchored to the right edge and tight on the left side, with a 15dp inset
    // like the prize button.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(32.dp)
            .pressEffectClickable(
                PressPosition.Right,
                setOf(PressSide.Left),
                15.dp,
                onClick = onClick
            )
    ) {
        Image(
            painter = painterResource(id = cn.valrorio.shop.R.drawable.ic_shop_score_star),
            contentDescription = "店铺评分",
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .size(15.dp)
        )
        Spacer(modifier = Modifier.width(5.dp))

        // Shows only the integer part of the score. Colour uses strict greater-than: 60.5 shows 60
        // in color_000000, while 60.0 shows 60 in color_C40000.
        Text(
            (score.toInt().toString() + "分"),
            modifier = Modifier.align(Alignment.CenterVertically),
            color = if (score > 60) colorResource(id = cn.valrorio.shop.R.color.color_000000) else colorResource(
                id = cn.valrorio.shop.R.color.color_C40000
            ),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 10f,
            iconColor = colorResource(id = cn.valrorio.shop.R.color.color_333333),
            modifier = Modifier
                .padding(start = 2.dp)
                .align(Alignment.CenterVertically)
        )
    }
}

/**
 * Draws nothing for market shops. Otherwise it shows three tabs whose indices 0, 1 and 2 are the
 * panel numbers switchPanel uses, plus the prize button on the right.
 */
@Composable
private fun ShopPanelHeader(
    shop: Shop?,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onPrizeClick: () -> Unit
) {
    // 进入商城时隐藏Tab
    if (shop?.market == true) return

    // SpaceBetween pushes the tab group to the left and the prize button to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.shop.R.color.color_FFFFFF))
            .padding(bottom = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(38.dp)
        ) {
            ShopTabItem("在售", 0, selectedIndex, onSelect)
            ShopTabItem("已售", 1, selectedIndex, onSelect)
            ShopTabItem("商家", 2, selectedIndex, onSelect)
        }
        ShopPrizeButton(
            "店铺活动",
            onPrizeClick
        )
    }
}

// Lays out either the market panel or the shop panel inside a white,
// full-width column.
@Composable
private fun ShopPanelContent(
    shop: Shop?,
    multiPane: Boolean,
    currentShopId: Long,
    swiperIndex: Int,
    scrollState: ScrollState,
    refreshVersion: Int,
    tabSwitchRefreshSignal: Long,
    businessScrollResetSignal: Long,
    marketIntroScrollResetSignal: Long,
    marketIntroScrollIndex: Int,
    marketIntroScrollOffset: Int,
    returnShakeSignal: Long,
    stockCarsState: ShopCarsState,
    soldCarsState: ShopCarsState,
    marketStockCarsState: ShopCarsState,
    modifier: Modifier = Modifier,
    onStockCount: (Long, Int) -> Unit,
    onSoldCount: (Long, Int) -> Unit,
    onMarketIntroScrollPosition: (Int, Int) -> Unit,
    onSwiper: (Int) -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (shop?.market == true) {
            MarketPanel(
                shop = shop,
                multiPane = multiPane,
                currentShopId = currentShopId,
                scrollState = scrollState,
                swiperIndex = swiperIndex.coerceAtMost(1),
                refreshVersion = refreshVersion,
                tabSwitchRefreshSignal = tabSwitchRefreshSignal,
                marketIntroScrollResetSignal = marketIntroScrollResetSignal,
                marketIntroScrollIndex = marketIntroScrollIndex,
                marketIntroScrollOffset = marketIntroScrollOffset,
                stockCarsState = marketStockCarsState,
                onStockCount = onStockCount,
                onMarketIntroScrollPosition = onMarketIntroScrollPosition,
                onSwiper = onSwiper,
                onPrize = { onNavigate("pages/shop/prize/prize/prize", emptyMap<String, Any?>()) },
                onNavigate = onNavigate
            )
        } else {
            // The non-market panel receives the unclamped index and both the stock and sold list
            // states.
            ShopPanel(
                currentShopId = currentShopId,
                multiPane = multiPane,
                scrollState = scrollState,
                swiperIndex = swiperIndex,
                refreshVersion = refreshVersion,
                tabSwitchRefreshSignal = tabSwitchRefreshSignal,
                businessScrollResetSignal = businessScrollResetSignal,
                returnShakeSignal = returnShakeSignal,
                stockCarsState = stockCarsState,
                soldCarsState = soldCarsState,
                onStockCount = onStockCount,
                onSoldCount = onSoldCount,
                onNavigate = onNavigate
            )
        }
    }
}

private data class TabInkFrame(
    val ratio: Float,
    val alpha: Float
)

/**
 * enabled defaults to true. When it is false, the bar draws the icon and label in grey in place of
 * tint.
 */
// One tab with its press feedback and selection indicator.
@Composable
private fun ShopTabItem(
    title: String,
    index: Int,
    currentIndex: Int,
    onClick: (Int) -> Unit
) {
    /**
     * Press highlight and click counter are remembered per title, so each tab keeps its own press
     * state.
     */
    val pressed = remember(title) { mutableStateOf(false) }
    val pressClickSignal = remember(title) { mutableIntStateOf(0) }
    /**
     * The first tab has square left corners and rounded right corners, matching its left-edge
     * press position.
     */
    val leftTabShape = if (index == 0) {
        RoundedCornerShape(
            topStart = 0.dp,
            bottomStart = 0.dp,
            topEnd = 3.dp,
            bottomEnd = 3.dp
        )
    } else {
        RoundedCornerShape(3.dp)
    }

    // Clears the press highlight shortly after each click.
    LaunchedEffect(pressClickSignal.intValue) {
        // The counter starts at 0, so the effect's first run clears nothing. Each click restarts
        // the effect and cancels any pending delay, so the highlight clears 120ms after the most
        // recent click.
        if (pressClickSignal.intValue > 0) {
            delay(120)
            pressed.value = false
        }
    }

    Column(
        modifier = Modifier
            .width(55.dp)
            .height(38.dp)
            .background(
                color = if (pressed.value) {
                    colorResource(R.color.color_pressed)
                } else {
                    Color.Transparent
                },
                shape = leftTabShape
            )
            .pressEffectClickable(
                if (index == 0) PressPosition.Left else PressPosition.Normal,
                if (index == 0) setOf(PressSide.Right) else emptySet(),
                if (index == 0) 15.dp else 0.dp,
                onClick = remember(onClick, index, pressed, pressClickSignal) {
                    {
                        // The highlight is set before the selection callback runs, so it shows
                        // even when the callback triggers a heavy recomposition.
                        pressed.value = true
                        pressClickSignal.intValue += 1
                        onClick(index)
                    }
                }
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = if (currentIndex == index) {
                colorResource(R.color.color_000000)
            } else {
                colorResource(R.color.color_606060)
            },
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = if (currentIndex == index) FontWeight.Bold else FontWeight.Normal
        )
        // A 30x4dp indicator bar: the selected tab gets the fixed colour, while other tabs get
        // color_FFFFFF, which is the header's own background colour.
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .size(30.dp, 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    if (currentIndex == index) {
                        Color(0xFFC40000)
                    } else {
                        colorResource(R.color.color_FFFFFF)
                    }
                )
        )
    }
}

@Composable
private fun ShopPrizeButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Press feedback is tight on the left side and inset 15dp from the right edge, the same layout
    // as the score badge.
    Row(
        modifier = modifier
            .height(38.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                tightSides = setOf(PressSide.Left),
                edgeContentInset = 15.dp,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrizeGifIcon(
            modifier = Modifier
                .padding(end = 5.dp)
                .size(22.dp)
        )
        Text(
            text = title,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(R.color.color_000000)
        )
        Icon(
            symbol = "\uEAC3",
            iconSize = 10f,
            iconColor = colorResource(R.color.color_000000),
            modifier = Modifier.padding(start = 2.dp)
        )
    }
}

/**
 * Returns at once when there is no shop or its store id is zero or below. The shop info lookup
 * runs on the IO dispatcher only for a positive user id; otherwise the "shop" parameter is null
 * and navigation still happens.
 */
internal fun openStorePreview(
    shop: Shop?,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    if (shop == null || shop.storeId <= 0) return
    scope.launch {
        val userId = userService.getRuntimeUserId()
        val discount: ShopInfo? = if (userId > 0L) withContext(Dispatchers.IO) { routeShop(shop, userId) } else null
        onNavigate("pages/shop/stores/stores/stores", mapOf("type" to "搜索", "storeId" to shop.storeId, "storeOwner" to shop.storeOwner, "shop" to discount))
    }
}

/**
 * A null shop, null background or whitespace-only background all give an empty string.
 */
private fun storeBg(shop: Shop?): String = shop?.storeBg.orEmpty().takeIf { it.isNotBlank() }.orEmpty()

/**
 * Compares storeRole with two fixed role strings; a null receiver makes both comparisons false.
 */
internal fun Shop?.isRootRole(): Boolean = this?.storeRole == "管理员" || this?.storeRole == "管理者"

// Corp info is applied only when it belongs to this shop; otherwise the corp fields are cleared.
private fun Shop?.withVerifiedCorpInfo(info: ShopCorpInfo?, resolvedShopId: Long): Shop? {
    if (this == null) return null
    val currentShop = this@withVerifiedCorpInfo
    val targetShopId = currentShop.storeId.toLong()
    // Both the resolved id and the info's own storeId must equal the shop's id. Example: shop 7
    // with resolvedShopId 7 but info.storeId 9 clears every corp field. Null entries in corps are
    // dropped.
    val trustedInfo = info?.takeIf { resolvedShopId == targetShopId && it.storeId == targetShopId }
    return copy(
        corps = trustedInfo?.corps.orEmpty().filterNotNull(),
        corpLicense = trustedInfo?.corpLicense.orEmpty(),
        corpName = trustedInfo?.corpName.orEmpty(),
        bindCorp = trustedInfo?.bindCorp.orEmpty(),
        corpStatus = trustedInfo?.corpStatus.orEmpty()
    )
}

private fun Any?.shopReloadSource(): String {
    // A payload that is not a map, or has no source key, yields a value outside both reload
    // sources, so handleShopReload takes the refreshEntry path.
    val map = this as? Map<*, *> ?: return ""
    return map["source"]?.toString().orEmpty()
}

private fun Any?.shopEventMap(): Map<String, Any?> {
    val map = this as? Map<*, *> ?: return emptyMap()
    // Keys are converted to strings and null keys are dropped. Keys that become equal strings,
    // such as 1 and "1", collapse into one entry, and toMap keeps the later one.
    return map.mapNotNull { (key, item) -> key?.toString()?.let { it to item } }.toMap()
}

private fun Any?.shopEventInt(defaultValue: Int = 0): Int {
    // Numbers are truncated (2.9 gives 2), strings are trimmed before parsing (" 3 " gives 3), and
    // anything else, including null or an unparseable string, gives defaultValue.
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}
