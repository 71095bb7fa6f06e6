/*
 * Shares a fixed web page to WeChat through shareWeb, passing the page address as url and the
 * preview image URL as MessageConfig.thumb.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService

suspend fun shareWeChatWebFriend() {
    val service = weChatService
    service.shareWeb(
        url = "https://www.demo-site.example",
        config = MessageConfig(
            title = "示例应用官网",
            description = "示例应用 Android 微信好友分享链接测试",
            thumb = "https://download.demo-site.example/app/sign.png",
            shareType = 0 // 分享到好友
        )
    )
}
