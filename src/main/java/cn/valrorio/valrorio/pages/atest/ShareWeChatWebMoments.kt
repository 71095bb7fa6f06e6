/*
 * Shares the same page, title and thumbnail as the WeChat friend test; only the description and
 * shareType differ.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService

/**
 * Suspends until shareWeb returns.
 */
suspend fun shareWeChatWebMoments() {
    val service = weChatService
    service.shareWeb(
        url = "https://www.demo-site.example",
        config = MessageConfig(
            title = "示例应用官网",
            description = "示例应用 Android 微信朋友圈分享链接测试",
            thumb = "https://download.demo-site.example/app/sign.png",
            shareType = 1 // 分享到朋友圈
        )
    )
}
