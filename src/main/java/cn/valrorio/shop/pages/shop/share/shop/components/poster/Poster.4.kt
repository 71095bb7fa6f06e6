package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.shopPosterService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val logger = Logger("ShareShopPoster")

// Loads the current shop and its poster categories, refreshes the QR code and
// writes the resulting state back into the controller cache.
internal suspend fun reload(
    shop: Shop?,
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    context: Context,
    s: String,
    scope: CoroutineScope,
) {
    // Falls back to the current shop; a failed lookup yields null.
    val nextShop = shop ?: withContext(Dispatchers.IO) {
        runCatching { shopService.getCurrentShop() }.getOrNull()
    }
    state.currentShop = nextShop
    if (!state.initialized || state.introduce.isBlank()) {
        initIntroduce(state, 0)
    }
    val storeId = getStoreId(state, shop)
    // Non-positive ids skip the fetch and the controller cache update.
    if (storeId <= 0L) {
        state.categories = emptyList()
        state.initialized = true
        return
    }
    state.loading = true
    try {
        var nextCategories = withContext(Dispatchers.IO) {
            val source = shopPosterService.getPosters("\u5168\u90e8", "", storeId)
            buildPosterCategories(source, shopPosterService.getTodayPosters())
        }
        val pendingPoster = controller.cachedPendingCustomPoster
        if (pendingPoster != null) {
            val alreadyInList = nextCategories.hasPosterLoose(pendingPoster)
            nextCategories = nextCategories.insertPosterToHead(pendingPoster)
            // The pending poster is put at the head every time, but its cache is cleared only once
            // the server list already holds it, so it keeps being re-added on later reloads until
            // then.
            if (alreadyInList) {
                controller.cachedPendingCustomPoster = null
            }
        }
        state.categories = nextCategories
        state.typeIndex = state.typeIndex.coerceInList(nextCategories)
        // Must follow the typeIndex coercion, because selectedIndex is bounded by the category at
        // the new typeIndex.
        state.selectedIndex = state.selectedIndex.coerceInCategory(nextCategories.getOrNull(state.typeIndex))
        consumeCustomPosterPayload(context, state, shop, controller)
        getQr(state, shop, s, true)
        syncPosterBatchLoading(state, scope, true)
    } catch (e: CancellationException) {
        // Rethrown so cancelling the scope stops this coroutine instead of being logged and
        // toasted as a network failure below.
        throw e
    } catch (e: Exception) {
        logger.error("[ShareShopPoster] reload failed", e.message ?: "")
        Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
    } finally {
        state.loading = false
        state.initialized = true
        controller.cachedCategories = state.categories
        controller.cachedInitialized = state.initialized
        controller.cachedTypeIndex = state.typeIndex
        controller.cachedSelectedIndex = state.selectedIndex
        controller.cachedStoreId = storeId
    }
}
