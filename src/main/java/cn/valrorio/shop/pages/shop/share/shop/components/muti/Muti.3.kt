package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Share helpers for the system panel, Douyin and Kuaishou, and the call that adds the share coin reward.
private val logger = Logger("ShareShopMuti")

private suspend fun shareBySystemPanel(state: ShareShopMutiState, data: MutiShareTokenData, successToast: String): Boolean {
    // The system panel needs a link, so a blank href stops it even when an image exists.
    if (data.href.trim().isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    // Prefer the shop's portrait, fall back to the token's image
    val storePortrait = state.currentShop?.storePortrait
        ?.takeIf { it.isNotBlank() }
        ?: data.imageUrl
    return try {
        val ok = systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                description = data.summary,
                url = data.href,
                imageUrl = storePortrait,
                miniProgram = data.miniProgram.toShareMiniProgramConfig(),
            )
        )
        // Pass a blank successToast to suppress the toast; it never shows when the share returns
        // false.
        if (ok && successToast.isNotBlank()) {
            Uni.showToast(successToast)
        }
        ok
    } catch (e: Exception) {
        // Only the message is logged; the user sees a generic failure toast and the caller gets
        // false.
        logger.error("[ShareShopMuti] shareBySystemPanel failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

private suspend fun shareByDouyin(state: ShareShopMutiState, data: MutiShareTokenData): Boolean {
    val storePortrait = state.currentShop?.storePortrait
        ?.takeIf { it.isNotBlank() }
        ?: data.imageUrl
    // Unlike the system panel, Douyin proceeds when there is an image but no link; it stops only
    // when both are blank.
    if (data.href.trim().isEmpty() && storePortrait.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        shareService.startDouyinShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                description = data.summary,
                url = data.href,
                imageUrl = storePortrait,
                miniProgram = data.miniProgram.toShareMiniProgramConfig(),
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopMuti] shareByDouyin failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

private suspend fun shareByKuaishou(state: ShareShopMutiState, data: MutiShareTokenData): Boolean {
    val storePortrait = state.currentShop?.storePortrait
        ?.takeIf { it.isNotBlank() }
        ?: data.imageUrl
    if (data.href.trim().isEmpty() && storePortrait.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        // Kuaishou content carries no miniProgram config, unlike the other two channels.
        shareService.startKuaishouShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                description = data.summary,
                url = data.href,
                imageUrl = storePortrait,
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopMuti] shareByKuaishou failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

private suspend fun addShareCoin() {
    val userId = runtimeUserId()
    // Zero or negative ids skip the reward request entirely.
    if (userId <= 0L) return
    // Any request failure is swallowed, so the share result never depends on the reward call.
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post(
                url = "coin/addShareCoin",
                body = mapOf("userId" to userId)
            )
        }
    }
}
