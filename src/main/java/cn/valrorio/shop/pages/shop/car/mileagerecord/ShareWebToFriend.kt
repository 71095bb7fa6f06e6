package cn.valrorio.shop.pages.shop.car.mileagerecord

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

/**
 * The trailing 0 in the message config selects the share target; this differs from shareWebToTimeline
 * only in that value.
 */
internal suspend fun shareWebToFriend(shareInfo: MileagerecordShareInfo) {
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
            0
        )
    )
    // A false result shows a failure toast; a blank link is caught earlier and never reaches the
    // share call.
    if (!shared) {
        Uni.showFailToast("分享失败")
    }
}
