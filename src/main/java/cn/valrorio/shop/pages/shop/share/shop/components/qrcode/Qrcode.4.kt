package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("ShareShopQrcode")

private suspend fun setIntroduce(state: ShareShopQrcodeState, shop: Shop, i: Int) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // Returns before showLoading, so an invalid user or store never leaves a spinner with no
    // matching hideLoading.
    if (userId <= 0 || storeId <= 0) {
        return
    }
    Uni.showLoading("请稍候...")
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/get/customIntroduce",
                mapOf("userId" to userId, "storeId" to storeId)
            )
        }
        // A non-200 code or missing data leaves the introduce text unchanged, with no toast.
        if (response.responseCode() == 200 && response["data"] != null) {
            val data = response["data"].toCustomIntroduceData()
            // Index 4 toggles the custom front text, index 5 the custom end text.
            when (i) {
                4 -> {
                    // Blank texts are skipped, so tapping never adds or strips whitespace-only
                    // text.
                    if (data.frontText.isNotBlank()) {
                        // Tapping again undoes the change: the front text is removed if the
                        // introduce already starts with it, and added otherwise.
                        state.introduce =
                            if (state.introduce.startsWith(data.frontText)) {
                                state.introduce.removePrefix(data.frontText)
                            } else {
                                data.frontText + state.introduce
                            }
                    }
                }

                5 -> {
                    if (data.endText.isNotBlank()) {
                        state.introduce =
                            if (state.introduce.endsWith(data.endText)) {
                                state.introduce.removeSuffix(data.endText)
                            } else {
                                state.introduce + data.endText
                            }
                    }
                }

            }
        }
    } catch (e: Exception) {
        logger.error("[ShareShopQrcode] setIntroduce failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, failure and the silent non-200 path alike, so the loading overlay is
        // always dismissed.
        Uni.hideLoading()
    }
}

private fun modifyIntroduce(
    function: (String, Map<String, Any?>) -> Unit,
    state: ShareShopQrcodeState,
    shop: Shop,
    i: Int
) {
    function(
        "pages/shop/share/modify/introduce/introduce",
        mapOf(
            "index" to i,
            "storeId" to getStoreId(state, shop)
        )
    )
}

private fun onIntroduce(state: ShareShopQrcodeState) {
    // Cycles 0 → 1 → 2 → 0; any other value also restarts at 0.
    val nextState = when (state.introduceIndex) {
        0 -> 1
        1 -> 2
        else -> 0
    }
    initIntroduce(state, nextState)
}

private fun copyIntroduce(state: ShareShopQrcodeState, z: Boolean): Boolean {
    // Whitespace-only text counts as empty, but the untrimmed text is what gets copied.
    if (state.introduce.trim().isEmpty()) {
        // z only controls the toasts; the return value reports whether anything was copied.
        if (z) {
            Uni.showToast("暂无可复制文案")
        }
        return false
    }
    Uni.setClipboardData(state.introduce)
    if (z) {
        Uni.showSuccessToast("已复制文案")
    }
    return true
}

private fun fuzzyPriceText(state: ShareShopQrcodeState): String {
    return when (state.fuzzyIndex) {
        0 -> "00.00"
        1 -> "00.xx"
        2 -> "0x.00"
        else -> "-1"
    }
}

private fun onPrice(
    state: ShareShopQrcodeState,
    scope: CoroutineScope,
    shareLanguageCode: String,
    shop: Shop,
    shareName: String,
) {
    // Cycles 0 → 1 → 2 → 3 → 0. Index 3 falls to the else branch, "-1", which is shown as 面议. For
    // example, 2 becomes 3 and shows 面议; 3 becomes 0 and shows 不处理.
    state.fuzzyIndex =
        if (state.fuzzyIndex >= 3) {
            0
        } else {
            state.fuzzyIndex + 1
        }
    val text = fuzzyPriceText(state)
    val description =
        when (text) {
            "-1" -> "面议"
            "00.00" -> "不处理"
            else -> "$text万"
        }
    Uni.showToast("全店模糊标价：$description")
    scope.launch {
        getQrcode(state, shareLanguageCode, shop, shareName, true)
    }
}

private suspend fun onShop(
    state: ShareShopQrcodeState,
    function: (String, Map<String, Any?>) -> Unit,
    shop: Shop
) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    if (userId <= 0 || storeId <= 0) {
        return
    }
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/get/info",
                mapOf("storeId" to storeId, "userId" to userId)
            )
        }
        if (response.responseCode() != 200 || response["data"] == null) {
            Uni.showFailToast(response["msg"].asString("加载失败"))
            return
        }
        val shopData = response["data"].asMap() ?: emptyMap()
        val query = mutableMapOf<String, Any>(
            "type" to "搜索",
            "fuzzyPriceType" to state.fuzzyIndex,
            "shop" to response["data"]!!
        )
        val fetchedStoreId = shopData["storeId"].asLong()
        // The ids are added only when positive, so the stores page finds them absent rather than
        // zero.
        if (fetchedStoreId > 0) {
            query["storeId"] = fetchedStoreId
        }
        val storeOwner = shopData["storeOwner"].asLong()
        if (storeOwner > 0) {
            query["storeOwner"] = storeOwner
        }
        function("pages/shop/stores/stores/stores", query)
    } catch (e: Exception) {
        logger.error("[ShareShopQrcode] onShop failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
