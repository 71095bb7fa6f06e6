package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger: Logger = Logger("ShareShopLink")

// No-op navigation callback.
private fun ignoreCallback(path: String, options: Map<String, Any>) {
}

private fun getStoreId(state: ShareShopLinkState, shop: Shop?): Long {
    val current = state.currentShop ?: shop
    val shopStoreId = current?.storeId?.toLong() ?: 0L
    // A shop with no positive storeId falls back to the service's store id.
    return if (shopStoreId > 0L) shopStoreId else shopService.getStoreId()
}

private fun initIntroduce(state: ShareShopLinkState, index: Int) {
    state.introduceIndex = index
    state.introduce = initialIntroduce(index, state.currentShop?.storeName ?: "")
}

/**
 * A blank title, or a default title in either language, still counts as default, so a language
 * change replaces it while a custom title is kept.
 */
private fun String.isDefaultShopTitle(): Boolean = isBlank() || this == defaultShopTitle("zh") || this == defaultShopTitle("en")

private fun updateDefaultShopTitleIfNeeded(state: ShareShopLinkState, lang: String) {
    if (state.shopTitle.isDefaultShopTitle()) {
        state.shopTitle = defaultShopTitle(lang)
    }
}

// Uses the given shop, or the service's current shop when none is given; the title and
// introduction are reset on first load or when the store changes.
private suspend fun reload(shop: Shop?, state: ShareShopLinkState, lang: String) {
    // A failed lookup is treated as no shop.
    val nextShop = shop ?: runCatching { shopService.getCurrentShop() }.getOrNull()
    val previousStoreId = state.currentShop?.storeId ?: 0
    val nextStoreId = nextShop?.storeId ?: 0
    state.currentShop = nextShop
    // A missing shop counts as store id 0, so going from a shop to none also resets the title and
    // introduction.
    if (!state.initialized || previousStoreId != nextStoreId) {
        state.fuzzyIndex = 0
        state.shopTitle = defaultShopTitle(lang)
        initIntroduce(state, 0)
    }
    state.initialized = true
}

private fun modifyIntroduce(
    navigateTo: (String, Map<String, Any>) -> Unit,
    state: ShareShopLinkState,
    shop: Shop?,
    index: Int
) {
    navigateTo("pages/shop/share/modify/introduce/introduce", mapOf("index" to index, "storeId" to getStoreId(state, shop)))
}

// Applies the custom title or text for the given index; applying the one already shown
// switches back to the default.
private suspend fun setIntroduce(state: ShareShopLinkState, lang: String, shop: Shop?, index: Int) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // Without a user or store id, nothing is requested and no loading indicator is shown.
    if (userId <= 0L || storeId <= 0L) return
    Uni.showLoading("请稍候...")
    try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/get/customIntroduce",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId
                )
            )
        }
        // Any other response, or missing data, leaves the state as it was without a toast.
        if (result.responseCode() == 200 && result["data"] != null) {
            val data = result["data"].toCustomIntroduceData()
            when (index) {
                0 -> if (data.title1.isNotBlank()) {
                    state.shopTitle = if (state.shopTitle == data.title1) defaultShopTitle(lang) else data.title1
                }

                1 -> if (data.title2.isNotBlank()) {
                    state.shopTitle = if (state.shopTitle == data.title2) defaultShopTitle(lang) else data.title2
                }

                2 -> if (data.text1.isNotBlank()) {
                    if (state.introduce == data.text1) {
                        initIntroduce(state, 0)
                    } else {
                        state.introduce = data.text1
                    }
                }

                3 -> if (data.text2.isNotBlank()) {
                    if (state.introduce == data.text2) {
                        initIntroduce(state, 0)
                    } else {
                        state.introduce = data.text2
                    }
                }
            }
        }
    } catch (e: Exception) {
        logger.error("[ShareShopLink] setIntroduce failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // The loading indicator is hidden on success and on failure.
        Uni.hideLoading()
    }
}

private fun onIntroduce(state: ShareShopLinkState) {
    // Cycles 0 → 1 → 2 → 0; any other index restarts at 0.
    initIntroduce(state, if (state.introduceIndex == 0) 1 else if (state.introduceIndex == 1) 2 else 0)
}

private fun copyIntroduce(state: ShareShopLinkState, showToast: Boolean): Boolean {
    if (state.introduce.trim().isEmpty()) {
        if (showToast) Uni.showToast("暂无可复制文案")
        return false
    }
    Uni.setClipboardData(state.introduce)
    if (showToast) Uni.showSuccessToast("已复制文案")
    return true
}

private fun copyShareLink(link: String): Boolean {
    // Whitespace-only links count as empty, and the trimmed text is what gets copied.
    val text = link.trim()
    if (text.isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    Uni.setClipboardData(text)
    Uni.showSuccessToast("链接已复制")
    return true
}

private fun fuzzyPriceText(state: ShareShopLinkState): String {
    return when (state.fuzzyIndex) {
        0 -> "00.00"
        1 -> "00.xx"
        2 -> "0x.00"
        else -> "-1"
    }
}

private fun onPrice(state: ShareShopLinkState) {
    // Steps through 0, 1, 2, 3 and back to 0. Index 3 falls to the else branch of fuzzyPriceText,
    // so "-1" is the negotiable-price case.
    state.fuzzyIndex = if (state.fuzzyIndex >= 3) 0 else state.fuzzyIndex + 1
    val price = fuzzyPriceText(state)
    // For example, index 1 gives "00.xx" and the toast shows "00.xx万".
    val label = if (price == "-1") "面议" else if (price == "00.00") "不处理" else "${price}万"
    Uni.showToast("全店模糊标价：$label")
}
