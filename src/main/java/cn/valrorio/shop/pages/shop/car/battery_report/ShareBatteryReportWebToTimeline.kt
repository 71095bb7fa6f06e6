/*
 * Shares a battery report link to the WeChat timeline. It builds the same message as the friend
 * share but uses share type 1, and it shows a failure toast when the share returns false.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

internal suspend fun shareBatteryReportWebToTimeline(shareInfo: BatteryShareInfo) {
    // Same guard as shareBatteryReportWebToFriend; a blank link never reaches the share call.
    if (shareInfo.href.isBlank()) {
        Uni.showToast("暂无可分享链接")
        return
    }

    val result = weChatService.shareWeb(
        url = shareInfo.href,
        config = MessageConfig(
            title = shareInfo.title,
            description = shareInfo.summary,
            thumb = shareInfo.imageUrl,
            shareType = 1
        )
    )
    if (!result) Uni.showFailToast("分享失败")
}
