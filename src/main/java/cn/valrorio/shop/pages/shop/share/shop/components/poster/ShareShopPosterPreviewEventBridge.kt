/*
 * Bridges poster-preview UI events to the shop poster cache and backend. Registration subscribes
 * two listeners once each. Each listener reads its payload as a map, with a fallback to an empty
 * map, and launches a handler on the main-immediate scope. Delete rewrites the controller's cached
 * categories and selection indices, then reports the outcome through a result event. Share copies
 * the intro text, shares the image and fires score and coin calls on IO. Two busy flags keep a
 * second delete or share from starting while one is already running.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.asMap
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.shopPosterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 店铺海报预览的事件桥接。
 *
 * - 删除：本地移除 → 同步缓存 → 海报有 id 时同步后端隐藏状态
 * - 分享：先复制文案，再按动作分享；成功后补一次分享奖励
 */
internal object ShareShopPosterPreviewEventBridge {

    /**
     * SupervisorJob keeps one failed child, such as a backend call on IO, from cancelling the
     * scope for later events; Main.immediate runs handlers on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var deleteSubscriptionId: String? = null
    private var shareSubscriptionId: String? = null
    private var deletingPoster: Boolean = false
    private var sharingPoster: Boolean = false

    /**
     * Synchronized, together with the null checks on the subscription ids, makes repeated calls
     * register each listener only once.
     */
    @Synchronized
    fun ensureRegistered() {
        if (deleteSubscriptionId == null) {
            deleteSubscriptionId = EventUtil.on("shop_poster_preview_delete") { params ->
                val payload = params.asMap() ?: emptyMap()
                scope.launch {
                    handleDelete(
                        typeIndex = payload["typeIndex"].asInt(),
                        selectedIndex = payload["selectedIndex"].asInt(),
                    )
                }
            }
        }
        if (shareSubscriptionId == null) {
            shareSubscriptionId = EventUtil.on("shop_poster_preview_share") { params ->
                val payload = params.asMap() ?: emptyMap()
                scope.launch {
                    handleShare(
                        action = payload["action"].asInt(),
                        typeIndex = payload["typeIndex"].asInt(),
                        selectedIndex = payload["selectedIndex"].asInt(),
                        filePath = payload["url"].asString(),
                    )
                }
            }
        }
    }

    private fun handleDelete(typeIndex: Int, selectedIndex: Int) {
        // A delete that arrives while one is running is rejected with a failure result instead of
        // being queued.
        if (deletingPoster) {
            emitResult(false)
            return
        }
        val controller = ShareShopPosterController()
        val category = controller.cachedCategories.getOrNull(typeIndex)
        val target = category?.list?.getOrNull(selectedIndex)?.source
        // An out-of-range index, or a list entry without a source, fails before any cache state is
        // touched.
        if (category == null || target == null) {
            emitResult(false)
            return
        }

        deletingPoster = true
        try {
            val result = controller.cachedCategories.removePoster(typeIndex, selectedIndex)
            controller.cachedCategories = result
            controller.cachedInitialized = true
            // Removal can shrink or empty the lists, so both indices are clamped against the new
            // result, and the type is clamped before the selection that depends on it.
            controller.cachedTypeIndex = typeIndex.coerceInList(result)
            controller.cachedSelectedIndex = selectedIndex.coerceInCategory(result.getOrNull(controller.cachedTypeIndex))
            // A pending custom poster that matches the removed one is dropped so it does not come
            // back.
            if (controller.cachedPendingCustomPoster?.sameIdentityLoose(target) == true) {
                controller.cachedPendingCustomPoster = null
            }

            // A non-positive cached store id falls back to the shop service.
            val storeId = controller.cachedStoreId.takeIf { it > 0L } ?: shopService.getStoreId()
            // Only posters with a positive id and a known store are hidden on the backend; the
            // call is not awaited, so success is reported before it finishes.
            if (target.id > 0 && storeId > 0L) {
                scope.launch(Dispatchers.IO) {
                    shopPosterService.hidePoster(
                        id = target.id,
                        posterType = target.displayTypeName(category.name),
                        deleted = true,
                        storeId = storeId,
                    )
                }
            }
            Uni.showSuccessToast("删除成功")
            emitResult(true)
        } catch (error: Exception) {
            logger.error("[ShareShopPoster] preview delete failed", error.message.orEmpty())
            Uni.showFailToast("删除失败，请稍后再试")
            emitResult(false)
        } finally {
            deletingPoster = false
        }
    }

    private suspend fun handleShare(
        action: Int,
        typeIndex: Int,
        selectedIndex: Int,
        filePath: String,
    ) {
        // Unlike delete, a concurrent share is ignored silently.
        if (sharingPoster) return
        val controller = ShareShopPosterController()
        val category = controller.cachedCategories.getOrNull(typeIndex)
        val poster = category?.list?.getOrNull(selectedIndex)
        if (poster == null || filePath.isBlank()) {
            Uni.showFailToast("分享失败")
            return
        }

        sharingPoster = true
        try {
            val storeId = controller.cachedStoreId.takeIf { it > 0L } ?: shopService.getStoreId()
            // The score call is launched before sharing and runs whatever the share outcome is.
            scope.launch(Dispatchers.IO) {
                setShopPosterShareScore(storeId)
            }

            controller.cachedIntroduce
                .takeIf { it.isNotBlank() }
                ?.let {
                    Uni.setClipboardData(it)
                    Uni.showSuccessToast("已复制文案")
                }

            // This suspends while the flag stays true, so shares that arrive meanwhile are
            // dropped.
            val shared = shareShopPosterImageByAction(
                action = action,
                imagePath = filePath,
            )
            // The coin reward is added only when the share reports success.
            if (shared) {
                scope.launch(Dispatchers.IO) {
                    addShopPosterShareCoin()
                }
            }
        } catch (error: Exception) {
            logger.error("[ShareShopPoster] preview share failed", error.message.orEmpty())
            Uni.showFailToast("分享失败")
        } finally {
            sharingPoster = false
        }
    }

    /**
     * Only the delete path emits this result.
     */
    private fun emitResult(success: Boolean) {
        EventUtil.fire(
            key = "shop_poster_preview_delete_result",
            data = mapOf("success" to success),
        )
    }
}
