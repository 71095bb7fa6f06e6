/*
 * Shares a MileagerecordShareInfo's href through weChatService.shareWeb. A blank or
 * whitespace-only href shows a toast and stops before sharing, and a false result from shareWeb
 * shows a failure toast.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

/**
 * Same flow as shareWebToFriend, but passes 1 as the final message config value.
 */
internal suspend fun shareWebToTimeline(shareInfo: MileagerecordShareInfo) {
    if (shareInfo.href.isBlank()) {
        Uni.showToast("暂无可分享链接")
        return
    }
    val shared = weChatService.shareWeb(
        shareInfo.href,
        MessageConfig(
            shareInfo.title,
            shareInfo.summary,
            shareInfo.imageUrl,
            1
        )
    )
    if (!shared) {
        Uni.showFailToast("分享失败")
    }
}
