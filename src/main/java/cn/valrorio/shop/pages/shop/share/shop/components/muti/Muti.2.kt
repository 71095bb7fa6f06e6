package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("ShareShopMuti")

private fun ShareShopMutiState.modifyIntroduce(
    navigateTo: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
    index: Int
) {
    navigateTo(
        "pages/shop/share/modify/introduce/introduce",
        mapOf("index" to index, "storeId" to getStoreId(this, shop))
    )
}

private fun ShareShopMutiState.copyIntroduce(showToast: Boolean): Boolean {
    // Whitespace-only text counts as empty, but non-empty text is copied untrimmed.
    if (introduce.trim().isEmpty()) {
        if (showToast) Uni.showToast("暂无可复制文案")
        return false
    }
    Uni.setClipboardData(introduce)
    if (showToast) Uni.showSuccessToast("已复制文案")
    return true
}

private fun copyShareLink(href: String): Boolean {
    val finalHref = href.trim()
    if (finalHref.isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    Uni.setClipboardData(finalHref)
    Uni.showSuccessToast("链接已复制")
    return true
}

private fun ShareShopMutiState.onShop(navigateTo: (String, Map<String, Any?>) -> Unit) {
    if (carList.isEmpty()) {
        Uni.showToast("请选择分享车辆")
        return
    }
    navigateTo("pages/shop/stores/muti_cars/muti_cars",
        mapOf("carList" to carList, "fuzzyPriceType" to fuzzyIndex, "shop" to currentShop))
}

private fun ShareShopMutiState.fuzzyPriceText(): String {
    return when (fuzzyIndex) {
        0 -> "00.00"
        1 -> "00.xx"
        2 -> "0x.00"
        else -> "-1"
    }
}

private fun ShareShopMutiState.onPrice(controller: ShareShopMutiController) {
    // Cycles through four settings, 0→1→2→3→0. Index 3 has no pattern, so fuzzyPriceText returns
    // "-1" for it.
    fuzzyIndex = if (fuzzyIndex >= 3) 0 else fuzzyIndex + 1
    val title = fuzzyPriceText()
    // For example, index 1 gives the toast text "00.xx万", index 0 gives "不处理" and index 3 gives
    // "面议".
    val tipsTitle = when (title) {
        "-1" -> "面议"
        "00.00" -> "不处理"
        else -> "${title}万"
    }
    cacheState(controller, this)
    Uni.showToast("全店模糊标价：$tipsTitle")
}

private fun ShareShopMutiState.buildCarIds(): List<Int> {
    return carList
        .mapNotNull { car -> car.sbId.takeIf { it > 0 } }
}

private suspend fun ShareShopMutiState.requestShareToken(
    mode: String,
    name: String,
    shop: Shop,
    carIds: List<Int>
): MutiShareTokenData? {
    val requestLang = mode
    val finalUserId = runtimeUserId()
    val storeId = getStoreId(this, shop)
    // No request is sent without a positive user id, a positive store id and at least one car id.
    if (finalUserId <= 0L || storeId <= 0L || carIds.isEmpty()) return null
    val data = mapOf(
        "userId" to finalUserId,
        "name" to name,
        "type" to "微店",
        "typeId" to storeId,
        "shareType" to "优选",
        "shareData" to storeId,
        "fuzzyPriceType" to fuzzyIndex,
        "list" to carIds,
        "title" to shopTitle,
        "addCoin" to false,
        "lang" to mode
    )
    val response: Map<String, Any?> = try {
        withContext(Dispatchers.IO) {
            httpManager.post("other/get/share/token", data)
        }
    } catch (error: Exception) {
        logger.error("[ShareShopMuti] requestShareToken failed", error.message)
        return null
    }
    return try {
        // A non-200 code or missing data gives null. Parse failures are caught below and also give
        // null.
        if (requestLang != mode || response.responseCode() != 200 || response["data"] == null) {
            null
        } else {
            val sharedData = response["data"].toShareTokenData()
            // English mode always clears the summary.
            sharedData.copy(summary = if (mode == "en") "" else sharedData.summary)
        }
    } catch (error: Exception) {
        logger.error("[ShareShopMuti] requestShareToken failed", error.message)
        null
    }
}

private fun ShareShopMutiState.resolveWechatThumb(
    data: MutiShareTokenData,
    preferMiniProgramThumb: Boolean
): String {
    // Uses the mini-program image only when preferred, then imageUrl, then the shop portrait, then
    // "".
    return when {
        preferMiniProgramThumb && data.mpImageUrl.trim().isNotEmpty() -> data.mpImageUrl
        data.imageUrl.trim().isNotEmpty() -> data.imageUrl
        else -> currentShop?.storePortrait ?: ""
    }
}

private suspend fun ShareShopMutiState.shareWechatMiniProgram(data: MutiShareTokenData): Boolean {
    val wechatMiniProgram = data.miniProgram
    // A blank userName returns false so the caller falls back to the link share.
    if (wechatMiniProgram.userName.trim().isEmpty()) return false
    // Falls back to the share href when the mini program has no webpage URL.
    val webpageUrl = wechatMiniProgram.webpageUrl.trim().ifBlank { data.href }
    val message = MessageConfig(shopTitle, data.summary, resolveWechatThumb(data, true), 0)
    return weChatService.shareMiniProgram(
        MiniProgramConfig(
            webpageUrl = webpageUrl,
            userName = wechatMiniProgram.userName,
            path = wechatMiniProgram.path,
            miniprogramType = wechatMiniProgram.miniprogramType,
            withShareTicket = wechatMiniProgram.withShareTicket
        ),
        message
    )
}

private suspend fun ShareShopMutiState.shareWechat(
    data: MutiShareTokenData,
    isTimeline: Boolean,
    preferMiniProgram: Boolean
): Boolean {
    // A blank href stops both share paths before anything is attempted.
    if (data.href.trim().isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    // A failed mini-program share falls through to a web-link share after the toast.
    if (preferMiniProgram) {
        if (shareWechatMiniProgram(data)) return true
        Uni.showToast("小程序分享失败，已改为链接分享")
    }
    val wechatType = if (isTimeline) 1 else 0
    val message = MessageConfig(shopTitle, data.summary, resolveWechatThumb(data, preferMiniProgram), wechatType)
    val success = weChatService.shareWeb(data.href, message)
    if (!success) {
        Uni.showFailToast("分享失败")
    }
    return success
}
