package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

private const val CATEGORY_DEFAULT = "默认海报"

private const val CATEGORY_FAVORITE = "已收藏"

private const val CATEGORY_TODAY = "今日推荐"

private const val CUSTOM_POSTER_PAYLOAD_KEY = "shopPosterCustomPayload"

private const val CUSTOM_POSTER_TYPE_NAME = "自定义"

private const val INTRODUCE_MAX_LENGTH = 2000

private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"

private const val PREVIEW_CANVAS_WIDTH = 750

private const val PREVIEW_QR_BORDER_SIZE = 12

private const val PREVIEW_QR_PADDING = 6

private const val SHOP_POSTER_PREVIEW_DELETE_EVENT = "shop_poster_preview_delete"

private const val SHOP_POSTER_PREVIEW_DELETE_RESULT_EVENT = "shop_poster_preview_delete_result"

private const val SHOP_POSTER_PREVIEW_INDEX_EVENT = "shop_poster_preview_index"

private const val SHOP_POSTER_PREVIEW_INDEX_RESULT_EVENT = "shop_poster_preview_index_result"

private const val SHOP_POSTER_PREVIEW_SHARE_EVENT = "shop_poster_preview_share"

private const val SHOP_PREVIEW_ROUTE = "pages/shop/share/preview/shop_poster/shop_poster"

private const val SHOP_STORES_ROUTE = "pages/shop/stores/stores/stores"

private const val TAKE_POSTER_ROUTE = "pages/shop/share/modify/takephoto/takephoto"

private val logger = Logger("ShareShopPoster")

private suspend fun setShopPosterShareScore(storeId: Long) {
    val userId = runtimeUserId()
    // Returns without a request unless both ids are positive.
    if (userId <= 0L || storeId <= 0L) return
    // Failures are swallowed, so a share never fails because scoring failed.
    runCatching {
        httpManager.post("stores/setShopScore", mapOf("userId" to userId, "storeId" to storeId, "type" to 1L))
    }
}

private suspend fun addShopPosterShareCoin() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching {
        httpManager.post("coin/addShareCoin", mapOf("userId" to userId))
    }
}

private suspend fun shareShopPosterImageByAction(action: Int, imagePath: String): Boolean {
    // A blank path fails at once, so no share channel is ever opened.
    if (imagePath.isBlank()) {
        Uni.showFailToast("分享失败")
        return false
    }
    return when (action) {
        // Action -1 shares through the same WeChat scene 0 path as action 0 and first shows a
        // toast that an image is being shared.
        0, -1 -> {
            if (action == -1) Uni.showToast("正在使用图片分享")
            val success = weChatService.shareImage(imagePath, MessageConfig(scene = 0))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        1 -> {
            val success = weChatService.shareImage(imagePath, MessageConfig(scene = 1))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        3 -> {
            val success = saveImageToAlbumAwait(imagePath)
            if (success) Uni.showSuccessToast("下载成功") else Uni.showFailToast("下载失败")
            success
        }
        // Douyin and Kuaishou results are returned as is, with no failure toast here.
        5 -> shareService.startDouyinShare(ShareContent(type = ShareType.IMAGE, title = "", image = imagePath))
        6 -> shareService.startKuaishouShare(ShareContent(type = ShareType.IMAGE, title = "", image = imagePath))
        else -> {
            // Every action not matched above goes to the system share sheet, but only action 2
            // gets a hint, and only after the share reports success.
            val hint = if (action == 2) "请在系统分享面板选择企业微信" else ""
            val success = systemShareService.share(ShareContent(type = ShareType.IMAGE, title = "", image = imagePath))
            if (success && hint.isNotBlank()) Uni.showToast(hint)
            success
        }
    }
}

@Composable
fun ShopShareShopComponentsPosterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Reuses a controller passed in params; otherwise a new one is made, and again whenever the
    // params map changes.
    val controller = remember(params) {
        params["controller"] as? ShareShopPosterController ?: ShareShopPosterController()
    }
    ShareShopPosterComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        isMemberPopup = params["showLang"].asBoolean(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        refreshTick = params["refreshTick"].asInt(),
        skipInitialReload = params["skipInitialReload"].asBoolean(),
        onNavigate = onNavigate
    )
}
