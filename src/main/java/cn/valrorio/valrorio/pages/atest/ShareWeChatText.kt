/*
 * Shares a fixed plain text to WeChat by calling shareText, which takes the message body apart
 * from the MessageConfig title and description.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService

suspend fun shareWeChatText() {
    val service = weChatService
    service.shareText(
        text = "这是一条 Android 微信好友分享测试文本",
        config = MessageConfig(
            title = "示例应用",
            description = "Android 微信分享测试",
            shareType = 0 // 分享到好友
        )
    )
}
