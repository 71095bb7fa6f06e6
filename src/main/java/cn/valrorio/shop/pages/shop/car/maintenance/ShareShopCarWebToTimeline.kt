/*
 * Shares the maintenance link as a web message through weChatService with shareType 1. A blank
 * href shows a toast and stops, and a false result shows a fail toast.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni

internal suspend fun shareShopCarWebToTimeline(info: MaintenanceShareInfo) {
    val href = info.href
    if (href.isBlank()) {
        Uni.showToast("暂无可分享链接")
        return
    }

    val shared = weChatService.shareWeb(
        url = href,
        config = MessageConfig(
            title = info.title,
            description = info.summary,
            thumb = info.imageUrl,
            shareType = 1
        )
    )
    if (!shared) {
        Uni.showFailToast("分享失败")
    }
}
