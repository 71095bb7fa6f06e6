/*
 * Keeps a ShopPageState in step with the store id held by shopService. reloadShopData picks a shop
 * from the cache or local data, then starts sold-count, living, corp-info and score refreshes.
 * Each asynchronous step checks again that the page state, and usually shopService too, still
 * point at the same store before writing, so late results for an earlier store are dropped.
 * Reloads are serialized through the loading and pendingReload flags. A per-refresh store id
 * marker stops a second living or corp-info fetch for a store whose fetch is still running.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Click and callback handlers for the shop page, plus the reload and refresh routines that
// load shop data, sold counts, living info, corp info and score in the background.
fun openPrizePage(
    state: ShopPageState,
    scrollState: ScrollState,
    preservePage: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    navigatePreservingPage(state, scrollState, preservePage, onNavigate, "pages/shop/prize/prize/prize", emptyMap())
}

fun updateCurStocks(
    state: ShopPageState,
    shopId: Long,
    stocks: Int
) {
    // The update is ignored unless both the page state and shopService still refer to shopId, so a
    // callback for another store cannot overwrite the current counts.
    if (state.currentShopId != shopId || shopService.getStoreId() != shopId) {
        return
    }
    state.curStocks = stocks
}

fun updateSoldCount(
    state: ShopPageState,
    shopId: Long,
    sold: Int
) {
    if (state.currentShopId != shopId || shopService.getStoreId() != shopId) {
        return
    }
    // curSolds and soldCount both take the same reported value.
    state.curSolds = sold
    state.soldCount = sold
}

fun updateMarketIntroScroll(
    state: ShopPageState,
    index: Int,
    offset: Int
) {
    state.marketIntroScrollIndex = index
    state.marketIntroScrollOffset = offset
}

fun onPanelSelected(state: ShopPageState, panel: Int) = switchPanel(state, panel)

fun openManager(
    state: ShopPageState,
    scrollState: ScrollState,
    preservePage: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    openSystemSettings: Boolean
) {
    navigatePreservingPage(state, scrollState, preservePage, onNavigate, "pages/manager/manager", mapOf("index" to 1))
}

fun openPreview(
    state: ShopPageState,
    scope: CoroutineScope,
    scrollState: ScrollState,
    preservePage: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // openStorePreview supplies the route and optional params; null params become an empty map
    // before navigating.
    openStorePreview(state.shop, scope) { route, params ->
        navigatePreservingPage(state, scrollState, preservePage, onNavigate, route, params.orEmpty())
    }
}

internal fun reloadShopData(
    state: ShopPageState,
    scope: CoroutineScope,
    onComplete: () -> Unit = {}
) {
    // A reload requested while one is running is only recorded. The finally block then runs one
    // follow-up reload, so several requests made during a load collapse into a single extra
    // reload.
    if (state.loading) {
        state.pendingReload = true
        return
    }
    state.loading = true
    scope.launch {
        try {
            val targetStoreId = shopService.getStoreId()
            state.bindShop(targetStoreId)
            val cachedMinishopState = shopService.getMinishopState()
            val cachedShop = cachedMinishopState.shop
            // The cached snapshot is shown at once, before the IO read, only when both its
            // recorded current id and its shop's own storeId match the target.
            if (cachedShop != null && cachedMinishopState.currentShopId == targetStoreId && cachedShop.storeId.toLong() == targetStoreId) {
                applyShopSnapshot(state, cachedShop)
            }
            val shop = withContext(Dispatchers.IO) { localShop(targetStoreId) }
            // If the selected store changed during the IO read, the result is dropped; finally
            // still clears loading and runs any pending reload.
            if (targetStoreId != shopService.getStoreId() || targetStoreId != state.currentShopId) {
                return@launch
            }
            // When localShop returns null, the shop already shown is kept only if the target id is
            // positive and matches it. For example, target 0 always reaches the reset branch.
            val resolvedShop = shop ?: state.shop?.takeIf { targetStoreId > 0L && it.storeId.toLong() == targetStoreId }
            if (resolvedShop == null) {
                // Bumping the token invalidates any score request still running, so it cannot
                // restore a score after this reset.
                state.scoreLoadToken += 1L
                state.shop = null
                state.curStocks = null
                state.curSolds = null
                state.soldCount = 0
                state.storePortrait = ""
                state.score = 0.0
                return@launch
            }
            applyShopSnapshot(state, resolvedShop)
            syncSoldCountIfNeeded(state, resolvedShop, scope)
            refreshShopLivingIfNeeded(state, resolvedShop, scope)
            refreshShopCorpInfoIfNeeded(state, resolvedShop, scope)
            refreshShopScore(state, resolvedShop.storeId.toLong(), scope)
            // The version bump and poster event follow the refresh calls; the coroutines those
            // calls launch may still be running.
            state.refreshVersion += 1
            EventUtil.fire("shop.posters.reload", mapOf("storeId" to resolvedShop.storeId))
        } finally {
            // onComplete runs after success, early return or exception alike, and before any
            // pending reload starts.
            state.loading = false
            onComplete()
            if (state.pendingReload) {
                state.pendingReload = false
                reloadShopData(state, scope)
            }
        }
    }
}

internal fun applyShopSnapshot(state: ShopPageState, shop: Shop) {
    // Binding to the shop's id comes before copying fields; for a market shop, a swiper index
    // above 1 is reset to 0.
    state.bindShop(shop.storeId.toLong())
    state.shop = shop
    state.curStocks = shop.stockCount
    state.storePortrait = shop.storePortrait
    if (shop.market && state.swiperIndex > 1) {
        state.swiperIndex = 0
    }
}

private fun refreshShopCorpInfoIfNeeded(
    state: ShopPageState,
    shop: Shop,
    scope: CoroutineScope
) {
    val targetStoreId = shop.storeId.toLong()
    val targetUserId = userService.runtimeUserId
    // Skips when there is no store or user, or when a corp-info fetch for this store is already
    // running.
    if (targetStoreId <= 0L || targetUserId <= 0L || state.corpInfoRefreshingShopId == targetStoreId) {
        return
    }
    state.corpInfoRefreshingShopId = targetStoreId
    scope.launch {
        try {
            val corpInfo = withContext(Dispatchers.IO) { fetchCorpInfo(targetStoreId, targetUserId) }
            // The result is applied only if it belongs to this store and the bound user, the page
            // state and shopService are all unchanged.
            if (corpInfo == null ||
                corpInfo.storeId != targetStoreId ||
                state.boundUserId != targetUserId ||
                state.currentShopId != targetStoreId ||
                shopService.getStoreId() != targetStoreId
            ) {
                return@launch
            }
            state.corpInfo = corpInfo
            state.corpInfoResolvedShopId = targetStoreId
        } finally {
            // The marker is cleared only if it still names this store, so a fetch started
            // meanwhile for another store keeps its marker.
            if (state.corpInfoRefreshingShopId == targetStoreId) {
                state.corpInfoRefreshingShopId = 0L
            }
        }
    }
}

private fun refreshShopScore(
    state: ShopPageState,
    storeId: Long,
    scope: CoroutineScope
) {
    if (storeId <= 0L) {
        state.scoreLoadToken += 1L
        state.score = 0.0
        return
    }
    // A newer token makes results of earlier score requests stale.
    val refreshToken = state.scoreLoadToken + 1L
    state.scoreLoadToken = refreshToken
    scope.launch {
        val score = syncShopScore(storeId)
        // Example: two calls take tokens 5 and 6; when the first finishes, the token is 6, so its
        // score is dropped.
        if (score == null || state.scoreLoadToken != refreshToken || state.currentShopId != storeId) {
            return@launch
        }
        state.score = score
    }
}

private fun refreshShopLivingIfNeeded(
    state: ShopPageState,
    shop: Shop,
    scope: CoroutineScope
) {
    val shopId = shop.storeId.toLong()
    if (shopId <= 0L || state.livingRefreshShopId == shopId) {
        return
    }
    state.livingRefreshShopId = shopId
    scope.launch {
        try {
            val refreshedShop = withContext(Dispatchers.IO) { refreshShopLiving(shop) }
            // Only the page's currentShopId is checked here, not shopService or the user.
            if (state.currentShopId != shopId) {
                return@launch
            }
            state.shop = refreshedShop
            state.storePortrait = refreshedShop.storePortrait
            if (refreshedShop.market && state.swiperIndex > 1) {
                state.swiperIndex = 0
            }
        } finally {
            if (state.livingRefreshShopId == shopId) {
                state.livingRefreshShopId = 0L
            }
        }
    }
}
