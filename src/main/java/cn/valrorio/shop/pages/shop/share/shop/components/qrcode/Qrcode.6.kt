package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

// Shares a QR code image by the chosen action and reports the outcome to the user.
// Actions: -1/0 WeChat chat (-1 also hints image sharing), 1 WeChat timeline, 3 save to album,
// 4 nothing to do, 5 Douyin, 6 Kuaishou, anything else the system share sheet (2 hints WeCom).
private suspend fun shareImageByAction(action: Int, filePath: String): Boolean {
    // A blank path fails here for every action, so even action 4 returns false when there is no
    // image.
    if (filePath.isBlank()) {
        Uni.showFailToast("分享失败")
        return false
    }
    return when (action) {
        -1, 0 -> {
            if (action == -1) {
                Uni.showToast("正在使用图片分享")
            }
            val success = weChatService.shareImage(filePath, MessageConfig(scene = 0))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        1 -> {
            val success = weChatService.shareImage(filePath, MessageConfig(scene = 1))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        3 -> {
            val success = saveImageToAlbumAwait(filePath)
            if (success) Uni.showSuccessToast("保存成功") else Uni.showFailToast("保存失败")
            success
        }
        // Counts as success without reading the file.
        4 -> true
        // Douyin and Kuaishou show no toast here. Their result is returned unchanged.
        5 -> shareService.startDouyinShare(ShareContent(ShareType.IMAGE, "", imagePath = filePath))
        6 -> shareService.startKuaishouShare(ShareContent(ShareType.IMAGE, "", imagePath = filePath))
        else -> {
            // The WeCom hint shows only after the system sheet reports success. Other unlisted
            // actions get no hint.
            val locate = if (action == 2) "请在系统分享面板选择企业微信" else ""
            val success = systemShareService.share(ShareContent(ShareType.IMAGE, "", imagePath = filePath))
            if (success && locate.isNotBlank()) {
                Uni.showToast(locate)
            }
            success
        }
    }
}
