package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("ShareShopPoster")

// Restores the state from the controller's cache, or reloads when nothing is cached yet.
private fun refreshFromState(
    controller: ShareShopPosterController,
    scope: CoroutineScope,
    state: ShareShopPosterState,
    context: Context,
    shop: Shop,
    shareName: String
) {
    consumeCustomPosterPayload(context, state, shop, controller)
    if (!controller.cachedInitialized) {
        scope.launch {
            reload(shop, state, controller, context, shareName, scope)
        }
        return
    }
    state.categories = controller.cachedCategories.reindexPosterItems()
    state.initialized = true
    // Cached indexes are coerced against the current categories before use.
    state.typeIndex = controller.cachedTypeIndex.coerceInList(state.categories)
    state.selectedIndex = controller.cachedSelectedIndex.coerceInCategory(state.categories.getOrNull(state.typeIndex))
    syncPosterBatchLoading(state, scope, false)
    state.refreshKey += 1
}


/**
 * 设置文案
 */
suspend fun setIntroduce(state: ShareShopPosterState, shop: Shop, index: Int) {
    val storeId = getStoreId(state, shop)
    val userId = runtimeUserId()
    // Returns before the loading dialog is shown, so nothing needs hiding.
    if (userId <= 0 || storeId <= 0) return
    Uni.showLoading("请稍候...")
    try {
        val introduceCustom = withContext(Dispatchers.IO) {
            val payload = httpManager.post(
                "stores/get/customIntroduce",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId,
                )
            )
            // A non-200 response yields empty texts, so the blank checks below leave the text
            // untouched.
            if (payload.responseCode() == 200) {
                payload["data"].toCustomIntroduceData()
            } else {
                PosterCustomIntroduceData()
            }
        }
        // Only 4 and 5 change the text; any other index fetches and leaves it as is.
        if (index == 4) {
            if (introduceCustom.frontText.isNotBlank()) {
                val prefix = "${introduceCustom.frontText}\n"
                // Toggles the front text: a second call with the same text removes it again, e.g.
                // "Hi" on "abc" gives "Hi\nabc", then back to "abc". The result is capped at 2000
                // characters.
                state.introduce = if (state.introduce.startsWith(prefix)) {
                    state.introduce.removePrefix(prefix)
                } else {
                    prefix + state.introduce
                }.take(2000)
            }
        } else if (index == 5) {
            if (introduceCustom.endText.isNotBlank()) {
                val suffix = "\n${introduceCustom.endText}"
                // Same toggle for the end text, matching the suffix that includes its leading
                // newline.
                state.introduce = if (state.introduce.endsWith(suffix)) {
                    state.introduce.dropLast(suffix.length)
                } else {
                    state.introduce + suffix
                }.take(2000)
            }
        }
    } catch (exception: Exception) {
        logger.error("[ShareShopPoster] setIntroduce failed", exception.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // In finally so the loading dialog closes after a failure too.
        Uni.hideLoading()
    }
}

/**
 * 修改文案
 */
fun modifyIntroduce(
    navigate: (String, Map<String, Any>) -> Unit,
    state: ShareShopPosterState,
    shop: Shop,
    index: Int,
) {
    navigate(
        "pages/shop/share/modify/introduce/introduce",
        mapOf(
            "index" to index,
            "storeId" to getStoreId(state, shop),
        ),
    )
}

/**
 * 切换文案
 */
fun changeIntroduce(state: ShareShopPosterState) {
    initIntroduce(
        state,
        when (state.introduceIndex) {
            0 -> 1
            1 -> 2
            else -> 0
        },
    )
}

private fun copyIntroduce(state: ShareShopPosterState, showToast: Boolean): Boolean {
    // Whitespace-only text counts as empty and the clipboard is left untouched.
    if (state.introduce.trim().isBlank()) {
        if (showToast) {
            Uni.showToast("暂无可复制文案")
        }
        return false
    }
    Uni.setClipboardData(state.introduce)
    if (showToast) {
        Uni.showSuccessToast("已复制文案")
    }
    return true
}

private suspend fun addShareCoin() {
    val uid = runtimeUserId()
    if (uid <= 0) return
    // Failures are swallowed, so sharing never depends on the coin request.
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post(
                "coin/addShareCoin",
                mapOf("userId" to uid)
            )
        }
    }
}
