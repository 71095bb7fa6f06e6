/*
 * Shares the battery report as a web link through the WeChat service, with the title, summary and
 * image taken from the given share info.
 */
package cn.valrorio.book.pages.book.car.battery_report

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.shareBatteryReportToTimeline(href: String, shareInfo: BatteryShareInfo) {
    launch {
        // Share type 1 is the only difference from shareBatteryReportToFriend, which passes 0.
        val config = MessageConfig(
            title = shareInfo.title,
            description = shareInfo.summary,
            thumb = shareInfo.imageUrl,
            shareType = 1
        )
        val result = weChatService.shareWeb(href, config)
        // When shareWeb returns false, a failure toast is shown and no behavior log is written.
        if (!result) {
            Uni.showFailToast("分享失败，请稍后再试")
        } else {
            systemService.reportBehaviorLog("分享", "电池报告")
        }
    }
}
