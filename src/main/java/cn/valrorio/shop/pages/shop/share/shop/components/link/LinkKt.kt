/*
 * Loads a store's details and opens the store page, fetches a share token for a store link, and
 * shares that token as a WeChat mini program. onShop and requestShareToken first resolve the user
 * and store ids and stop when either is not positive. Both then post on the IO dispatcher and
 * count a 200 response code with non-null data as success. shareWechatMiniProgram takes the token
 * data that requestShareToken returns and chooses its thumbnail with resolveWechatThumb.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.shop.services.responseCode

private val logger = Logger("ShareShopLink")

internal suspend fun onShop(
    state: ShareShopLinkState,
    navigate: (String, Map<String, Any?>) -> Unit,
    shop: Shop?,
) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // Non-positive ids end the call quietly, with no request and no toast.
    if (userId <= 0L || storeId <= 0L) return
    try {
        val map = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("stores/get/info", mapOf("storeId" to storeId, "userId" to userId))
        }
        if (map.responseCode() == 200 && map["data"] != null) {
            // shopMap is read only for the ids below; the raw data object itself is passed to the
            // page as "shop".
            val shopMap = asMap(map["data"]) ?: emptyMap()
            val params = mutableMapOf<String, Any?>(
                "type" to "搜索",
                "fuzzyPriceType" to state.fuzzyIndex,
                "shop" to map["data"],
            )
            // Each id is added only when asLong yields a value above zero, so a zero id leaves the
            // key out of params.
            asLong(shopMap["storeId"]).takeIf { it > 0L }?.let { params.put("storeId", it) }
            asLong(shopMap["storeOwner"]).takeIf { it > 0L }?.let { params.put("storeOwner", it) }
            navigate("pages/shop/stores/stores/stores", params)
        } else {
            // Shows the server's msg, or the fixed fallback text when msg is absent.
            Uni.showFailToast(asString(map["msg"], "加载失败"))
        }
    } catch (e: Exception) {
        logger.error("[ShareShopLink] onShop failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

internal suspend fun requestShareToken(
    lang: String,
    name: String,
    state: ShareShopLinkState,
    shop: Shop?,
): LinkShareTokenData? {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    if (userId <= 0L || storeId <= 0L) return null
    val body = mapOf(
        "userId" to userId,
        "name" to name,
        "type" to "微店",
        "typeId" to storeId,
        "shareType" to "链接",
        "shareData" to storeId,
        "fuzzyPriceType" to state.fuzzyIndex,
        "title" to state.shopTitle,
        "addCoin" to false,
        "lang" to lang,
    )
    val requestLang = lang
    return try {
        val map = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("other/get/share/token", body)
        }
        if (requestLang == lang && map.responseCode() == 200 && map["data"] != null) {
            val data = map["data"].toShareTokenData()
            // An "en" request clears the summary; other languages keep the server's summary.
            data.copy(
                summary = if (lang == "en") "" else data.summary,
            )
        } else {
            null
        }
    } catch (e: Exception) {
        logger.error("[ShareShopLink] requestShareToken failed", e.message)
        null
    }
}

/**
 * For products a non-blank mpImageUrl wins. Otherwise a non-blank imageUrl is used, else
 * mpImageUrl even if blank: with isProduct false and imageUrl " ", the result is mpImageUrl.
 */
internal fun resolveWechatThumb(shareData: LinkShareTokenData, isProduct: Boolean): String =
    if (isProduct && shareData.mpImageUrl.trim().isNotEmpty()) shareData.mpImageUrl
    else if (shareData.imageUrl.trim().isNotEmpty()) shareData.imageUrl
    else shareData.mpImageUrl

internal suspend fun shareWechatMiniProgram(
    state: ShareShopLinkState,
    shareData: LinkShareTokenData,
): Boolean {
    val mp = shareData.miniProgram
    // Without a mini program user name nothing is shared, and the function returns false.
    if (mp.userName.trim().isEmpty()) return false
    // A blank webpageUrl falls back to the token's href.
    val linkUrl = mp.webpageUrl.trim().ifBlank { shareData.href }
    val config = MessageConfig(state.shopTitle, shareData.summary, resolveWechatThumb(shareData, true), 0)
    return weChatService.shareMiniProgram(
        MiniProgramConfig(
            linkUrl,
            mp.userName,
            mp.path,
            mp.miniprogramType,
            mp.withShareTicket,
        ),
        config,
    )
}
