package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.shopPosterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("ShareShopPoster")

/**
 * 直接删除海报（无需二次确认）
 */
internal suspend fun shareShopPosterComponentDeletePosterDirect(
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    shop: Shop,
    scope: CoroutineScope,
    typeIndex: Int,
    selectedIndex: Int,
): Boolean {
    // Stale indexes return false before any loading indicator is shown.
    val category = state.categories.getOrNull(typeIndex) ?: return false
    val item = category.list.getOrNull(selectedIndex)?.source ?: return false
    Uni.showLoading("删除中...")
    try {
        val msg = withContext(Dispatchers.IO) {
            shopPosterService.hidePoster(
                item.id,
                item.displayTypeName(category.name),
                true,
                shareShopPosterComponentGetStoreId(state, shop)
            )
        }
        // Local removal happens only after the hide call returns, so a failed request leaves the
        // list and selection untouched.
        state.categories = state.categories.removePoster(typeIndex, selectedIndex)
        // Removing a poster can shrink or empty a category, so both indexes are re-fitted to the
        // new lists before they are used.
        state.typeIndex = state.typeIndex.coerceInList(state.categories)
        state.selectedIndex = state.selectedIndex.coerceInCategory(state.categories.getOrNull(state.typeIndex))
        // The controller cache is overwritten with the post-delete state, keeping a later refresh
        // from cache in step with what is shown.
        controller.cachedCategories = state.categories
        controller.cachedInitialized = true
        controller.cachedTypeIndex = state.typeIndex
        controller.cachedSelectedIndex = state.selectedIndex
        shareShopPosterComponentSyncPosterBatchLoading(state, scope, false)
        // A server message is preferred; a blank one falls back to the default text.
        Uni.showSuccessToast(msg.ifBlank { "删除成功" })
        return true
    } catch (e: Exception) {
        logger.error("[ShareShopPoster] delete failed", e.message ?: "")
        Uni.showFailToast("删除失败，请稍后再试")
    } finally {
        // Runs on both the success and failure paths, so the loading indicator never stays up.
        Uni.hideLoading()
    }
    return false
}

/**
 * 删除海报（弹窗确认后删除）
 */
internal fun shareShopPosterComponentDeletePoster(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    controller: ShareShopPosterController,
    shop: Shop,
    typeIndex: Int,
    selectedIndex: Int
) {
    // Nothing to delete at these indexes, so no confirmation dialog is shown.
    state.categories.getOrNull(typeIndex)?.list?.getOrNull(selectedIndex) ?: return
    Uni.showModal(
        content = "确定删除此海报吗？",
        confirmText = "确定",
        cancelText = "取消",
        onSuccess = { result ->
            if (result.confirm) {
                scope.launch {
                    shareShopPosterComponentDeletePosterDirect(
                        state,
                        controller,
                        shop,
                        scope,
                        typeIndex,
                        selectedIndex
                    )
                }
            }
        }
    )
}

/**
 * 绑定控制器的重新加载、刷新和分享回调
 */
internal fun DisposableEffectScope.shareShopPosterComponentControllerEffect(
    controller: ShareShopPosterController,
    scope: CoroutineScope,
    shop: Shop,
    state: ShareShopPosterState,
    context: Context,
    shareScene: String
): DisposableEffectResult {
    controller.reload = {
        scope.launch {
            shareShopPosterComponentLoad(shop, state, controller, context, shareScene, scope)
        }
    }
    controller.refreshFromState = {
        shareShopPosterComponentRefreshFromState(controller, scope, state, context, shop, shareScene)
    }
    controller.toShare = { index ->
        scope.launch {
            shareShopPosterComponentShare(index, state, scope, shop, shareScene, context)
        }
    }
    // Callbacks are reset to no-ops so the controller cannot launch work into a scope that is
    // gone.
    return onDispose {
        controller.reload = {}
        controller.refreshFromState = {}
        controller.toShare = {}
    }
}

/**
 * 监听预览页切换海报的事件
 */
internal fun DisposableEffectScope.shareShopPosterComponentPreviewIndexEffect(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    controller: ShareShopPosterController,
    shop: Shop,
    shareScene: String,
    preview: Boolean
): DisposableEffectResult {
    val subscriptionId = EventUtil.on("shop_poster_preview_index") { payload ->
        val map = payload.asMap() ?: emptyMap()
        // Missing or non-integer fields keep the current selection, then are fitted to the current
        // lists.
        val typeIndex = map["typeIndex"].asInt(state.typeIndex).coerceInList(state.categories)
        val selectedIndex = map["selectedIndex"].asInt(state.selectedIndex)
            .coerceInCategory(state.categories.getOrNull(typeIndex))
        scope.launch {
            shareShopPosterComponentSelectPoster(typeIndex, selectedIndex, state, controller, shop, shareScene, preview)
        }
    }
    return onDispose {
        // Unsubscribes so the listener does not outlive this composition.
        EventUtil.off(subscriptionId)
    }
}

/**
 * 监听自定义海报事件，无法直接处理时重新加载
 */
internal fun DisposableEffectScope.shareShopPosterComponentCustomPosterEffect(
    scope: CoroutineScope,
    state: ShareShopPosterState,
    shop: Shop,
    controller: ShareShopPosterController,
    context: Context,
    shareScene: String
): DisposableEffectResult {
    val subscriptionId = EventUtil.on("shop_poster_custom") { payload ->
        val map = payload.asMap()
        // A payload that is not a map counts as empty; whenever it is not handled, the whole list
        // reloads.
        if (!shareShopPosterComponentHandleCustomPosterPayload(state, shop, controller, map ?: emptyMap())) {
            scope.launch {
                shareShopPosterComponentLoad(shop, state, controller, context, shareScene, scope)
            }
        }
    }
    return onDispose {
        EventUtil.off(subscriptionId)
    }
}
