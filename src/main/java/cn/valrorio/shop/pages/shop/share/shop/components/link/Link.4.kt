package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

private val logger = Logger("ShareShopLink")

/**
 * 分享到微信（聊天/朋友圈），可优先小程序，失败再降级链接。
 */
private suspend fun shareWechat(
    state: ShareShopLinkState,
    data: LinkShareTokenData,
    isTimeline: Boolean,
    preferMiniProgram: Boolean
): Boolean {
    // The trimmed value is only used for the emptiness check, so a whitespace-only href counts as
    // missing.
    val link = data.href.trim()
    if (link.isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    // Mini program success returns here. Otherwise we fall through to a web link share, so the
    // link check above also applies to mini program attempts.
    if (preferMiniProgram && shareWechatMiniProgram(state, data)) return true
    if (preferMiniProgram) {
        Uni.showToast("小程序分享失败，已改为链接分享")
    }
    val config = MessageConfig(
        title = state.shopTitle,
        desc = data.summary,
        imagePath = resolveWechatThumb(data, preferMiniProgram),
        scene = if (isTimeline) 1 else 0,
    )
    val ok = weChatService.shareWeb(data.href, config)
    if (!ok) {
        Uni.showFailToast("分享失败")
    }
    return ok
}

/**
 * 跳转系统分享面板。
 */
private suspend fun shareBySystemPanel(
    state: ShareShopLinkState,
    data: LinkShareTokenData,
    successMessage: String
): Boolean {
    if (data.href.trim().isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }

    // Exceptions are logged and shown as a failure toast, so callers only ever receive true or
    // false.
    return try {
        val success = systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                description = data.summary,
                link = data.href,
                imageUrl = data.imageUrl,
                miniProgram = data.miniProgram.toShareMiniProgramConfig()
            )
        )
        // A blank successMessage means no toast is shown, even when sharing succeeds.
        if (success && successMessage.isNotBlank()) {
            Uni.showToast(successMessage)
        }
        success
    } catch (e: Exception) {
        logger.error("[ShareShopLink] shareBySystemPanel failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

/**
 * 通过抖音发起分享。
 */
private suspend fun shareByDouyin(state: ShareShopLinkState, data: LinkShareTokenData): Boolean {
    // Either a link or an image is enough for this platform. Only when both are blank does it
    // stop.
    if (data.href.trim().isEmpty() && data.imageUrl.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        shareService.startDouyinShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                description = data.summary,
                link = data.href,
                imageUrl = data.imageUrl,
                miniProgram = data.miniProgram.toShareMiniProgramConfig()
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopLink] shareByDouyin failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

/**
 * 通过快手发起分享。
 */
private suspend fun shareByKuaishou(state: ShareShopLinkState, data: LinkShareTokenData): Boolean {
    if (data.href.trim().isEmpty() && data.imageUrl.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        // Unlike the system panel and Douyin, no miniProgram config is sent here. Only the link
        // and image are shared.
        shareService.startKuaishouShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                description = data.summary,
                link = data.href,
                imageUrl = data.imageUrl
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopLink] shareByKuaishou failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}
