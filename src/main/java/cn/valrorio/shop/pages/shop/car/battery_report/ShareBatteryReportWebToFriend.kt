/*
 * Shares a battery report link to a WeChat friend with share type 0. A blank link shows a toast
 * instead, and a false result from the share shows a failure toast.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

internal suspend fun shareBatteryReportWebToFriend(shareInfo: BatteryShareInfo) {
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
            shareType = 0
        )
    )
    if (!result) Uni.showFailToast("分享失败")
}
