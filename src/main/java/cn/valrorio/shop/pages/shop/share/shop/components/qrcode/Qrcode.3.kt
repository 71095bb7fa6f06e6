package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("ShareShopQrcode")

private fun getStoreId(state: ShareShopQrcodeState, shop: Shop?): Long {
    return (state.currentShop ?: shop)?.storeId?.toLong()?.takeIf { it > 0 } ?: shopService.storeId
}

private fun initIntroduce(state: ShareShopQrcodeState, index: Int) {
    state.introduceIndex = index
    state.introduce = initialIntroduce(index, state.currentShop?.storeName ?: "")
}

// Requests a share token for the store, then turns its link into a QR code image URL.
private suspend fun getQrcode(
    state: ShareShopQrcodeState,
    languageName: String?,
    shop: Shop?,
    shareShopName: String?,
    showProgress: Boolean
): String {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // Without a user or store, the URL is cleared and neither a request nor the loading indicator
    // happens.
    if (userId <= 0 || storeId <= 0) {
        state.url = ""
        return ""
    }
    if (showProgress) Uni.showLoading("请稍候...")
    return try {
        val shareLanguageCode = languageName
        val tokenMap = withContext(Dispatchers.IO) {
            httpManager.post(
                "other/get/share/token",
                mapOf(
                    "userId" to userId,
                    "name" to shareShopName,
                    "type" to "微店",
                    "typeId" to storeId,
                    "shareType" to "海报",
                    "shareData" to 0,
                    "fuzzyPriceType" to state.fuzzyIndex,
                    "addCoin" to false,
                    "lang" to shareLanguageCode
                )
            )
        }
        if (shareLanguageCode != languageName || tokenMap.responseCode() != 200) {
            state.url = ""
            ""
        } else {
            val href = tokenMap["data"].asMap()?.get("href").asString()
            if (href.isBlank()) {
                state.url = ""
                ""
            } else {
                val qrMap = withContext(Dispatchers.IO) {
                    httpManager.post(
                        "other/make/qrcode",
                        mapOf(
                            "text" to href,
                            "logo" to "",
                            "size" to 480
                        )
                    )
                }
                val qr = qrMap["data"].asString()
                state.url = qr
                qr
            }
        }
    } catch (error: Exception) {
        // Failures do not propagate; callers only see an empty URL.
        logger.error("[ShareShopQrcode] getQrcode failed", error.message)
        state.url = ""
        ""
    } finally {
        // Runs on every exit from the try, including failures, so the indicator never stays up.
        if (showProgress) Uni.hideLoading()
    }
}

suspend fun reload(
    shop: Shop?,
    state: ShareShopQrcodeState,
    languageName: String?,
    shareShopName: String?
) {
    // A failed lookup gives null instead of aborting the reload.
    val resolvedShop = shop ?: runCatching { shopService.getCurrentShop() }.getOrNull()
    // A missing shop counts as id 0, so two shopless reloads count as the same store.
    val oldShopId = state.currentShop?.storeId ?: 0
    val newShopId = resolvedShop?.storeId ?: 0
    // Set before initIntroduce, which reads the store name from currentShop, and before getQrcode,
    // which takes its store id from it first.
    state.currentShop = resolvedShop
    // First load or a different store resets the selections; otherwise the chosen indexes are kept
    // and only a blank introduction is refilled.
    if (!state.initialized || oldShopId != newShopId) {
        state.fuzzyIndex = 0
        state.qrIndex = 0
        state.url = ""
        initIntroduce(state, 0)
    } else if (state.introduce.isBlank()) {
        initIntroduce(state, 0)
    }
    state.initialized = true
    getQrcode(state, languageName, shop, shareShopName, true)
}
