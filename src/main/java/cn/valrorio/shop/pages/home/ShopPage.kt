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

@Composable
fun rememberShopPageState(): ShopPageState {
    val userId = userService.runtimeUserId
    val shopId = shopService.storeId
    val minishopState = shopService.minishopState
    // Prefer the minishop snapshot when it belongs to the current store, else the managed shop
    val initialShop = minishopState.shop?.takeIf { minishopState.currentShopId == shopId }
        ?: shopManagerService.shop?.takeIf { it.storeId == shopId }
    // Keyed on userId only, so switching store keeps the same state object. The LaunchedEffect
    // below rebinds it to the new store instead.
    return remember(userId) {
        ShopPageState(userId, shopId, initialShop)
    }
}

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
    // Status bar inset plus 45 dp for the nav bar, so 24 dp + 45 dp = 69 dp. This keeps content
    // below the ShopNavBar drawn on top.
    val contentTopPadding = density.run {
        WindowInsets.statusBars.getTop(this).toDp()
    } + SHOP_HOME_NAV_CONTENT_HEIGHT
    // Fades in over the first 77 px of scroll. A value of 0 gives 0, 38 gives about 0.49, and 77
    // or more gives 1. The background image uses the inverse alpha.
    val navOpacity by animateFloatAsState(
        targetValue = (scrollState.value / SHOP_HOME_NAV_OPACITY_DISTANCE).coerceIn(0f, 1f),
        label = "ShopNavOpacity"
    )

    LaunchedEffect(state, userId) {
        bindCurrentUserState(state, scope, scrollState, true)

        val currentShopId = shopService.storeId
        val sessionState = shopService.minishopState
        val shopChanged = currentShopId > 0 && currentShopId != state.currentShopId
        val managedShopChanged = sessionState.refreshToken > 0 &&
            sessionState.refreshToken != state.handledShopRefreshToken
        val managedShopPatched = currentShopId > 0 &&
            sessionState.currentShopId == currentShopId &&
            sessionState.storePortrait != state.storePortrait
        // Reloads on first run, when the store id changes, when the session issues a new refresh
        // token, or when the session's portrait for this store differs from the shown one.
        if (!state.initialized || shopChanged || managedShopChanged || managedShopPatched) {
            state.initialized = true
            state.bindShop(currentShopId)
            applyMinishopSnapshot(state)
            // Recording the token stops the same token from triggering another reload when this
            // effect reruns.
            state.handledShopRefreshToken = sessionState.refreshToken
            reloadData(state, scope, scrollState)
        }
    }

    // Starts at the incoming value, so a signal already present at first composition counts as
    // handled. Only a later, positive, different value triggers a sync and reload.
    var handledShopSignal by remember { mutableStateOf(onShopChangedSignal) }
    LaunchedEffect(onShopChangedSignal) {
        if (onShopChangedSignal > 0L && onShopChangedSignal != handledShopSignal) {
            handledShopSignal = onShopChangedSignal
            syncData(state)
            reloadData(state, scope, scrollState)
            // The timestamp only marks a change; observers react to the value differing.
            state.tabSwitchRefreshSignal = System.currentTimeMillis()
        }
    }

    // Same rule as the shop signal: only a new positive value scrolls to the top and refreshes the
    // entry.
    var handledTabSwitchSignal by remember { mutableStateOf(onMinishopTabSwitchSignal) }
    LaunchedEffect(onMinishopTabSwitchSignal) {
        if (
            onMinishopTabSwitchSignal > 0L &&
            onMinishopTabSwitchSignal != handledTabSwitchSignal
        ) {
            handledTabSwitchSignal = onMinishopTabSwitchSignal
            scope.launch { scrollState.animateScrollTo(0) }
            // A fresh nanoTime value makes each signal differ from the previous one.
            state.postersRefreshSignal = System.nanoTime()
            refreshEntry(state, scope, scrollState, force = false)
        }
    }

    LaunchedEffect(state.shopCarsReturnShakeSignal) {
        if (state.shopCarsReturnShakeSignal <= 0L || !state.hasPendingPageReturnScroll) return@LaunchedEffect
        val targetScrollValue = state.pageReturnScrollValue.coerceAtLeast(0)
        // Wait two frames so the content has been laid out before restoring the scroll position
        withFrameNanos { }
        withFrameNanos { }
        // Clamped because the content may now be shorter than when the position was saved.
        scrollState.scrollTo(targetScrollValue.coerceAtMost(scrollState.maxValue))
        // Cleared so a repeated shake signal without a newly saved position does not scroll again.
        state.hasPendingPageReturnScroll = false
    }

    DisposableEffect(state) {
        disposeEffect(scope, state, scrollState, this)
    }

    val resolvedShop = withVerifiedCorpInfo(state.shop, state.corpInfo, state.corpInfoResolvedShopId)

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
            Spacer(modifier = Modifier.height(contentTopPadding))

            Refresher(
                refreshing = state.refreshing,
                onRefresh = { refreshByPull(state, scope) },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                refresherContent(
                    scrollState = scrollState,
                    shop = resolvedShop,
                    state = state,
                    onShowDrawer = onShowDrawer,
                    multiPane = multiPane,
                    onNavigate = onNavigate
                )
            }
        }

        ShopNavBar(
            shop = resolvedShop,
            navOpacity = navOpacity,
            onShopSelectorPressReset = state.shopSelectorPressResetSignal,
            onNavBarSelected = { item -> onShopNavBarSelected(state, scrollState, multiPane, onNavigate, item) },
            onAddShop = { openShopsDrawer(state, onShowDrawer) },
            onNavBarSelector = { onNavBarAction(state, scope, scrollState, multiPane, onNavigate) },
            modifier = Modifier.align(Alignment.TopStart)
        )
    }

}

private const val DEFAULT_PORTRAIT_URL = "https://assets.example/app/46aeda5af72f44ba818423c6cb54799a.png"
private const val SHOP_HOME_NAV_OPACITY_DISTANCE = 77f
private val SHOP_HOME_NAV_CONTENT_HEIGHT = 45.dp
