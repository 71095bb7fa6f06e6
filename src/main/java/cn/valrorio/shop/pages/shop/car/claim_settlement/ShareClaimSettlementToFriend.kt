/*
 * Shares a claim settlement page through weChatService.shareWeb with shareType 0. A blank href
 * only shows a toast and returns before any share call. A false result from the share shows a
 * failure toast.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

internal suspend fun shareClaimSettlementToFriend(shareInfo: ClaimSettlementShareInfo) {
    if (shareInfo.href.isBlank()) {
        Uni.showToast("暂无可分享链接")
        return
    }
    val shared = weChatService.shareWeb(
        url = shareInfo.href,
        config = MessageConfig(
            title = shareInfo.title,
            description = shareInfo.summary,
            thumb = shareInfo.imageUrl,
            shareType = 0
        )
    )
    if (!shared) {
        Uni.showFailToast("分享失败")
    }
}
