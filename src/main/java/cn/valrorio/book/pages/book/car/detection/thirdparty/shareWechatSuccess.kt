/*
 * Shares the link to WeChat as a web page, with scene as the share type, and returns the service's
 * Boolean result.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService

internal suspend fun shareWechatSuccess(
    data: ThirdpartyShareData,
    scene: Int,
): Boolean {
    return weChatService.shareWeb(
        url = data.href,
        config =
            MessageConfig(
                title = data.title,
                description = data.summary,
                thumb = data.imageUrl,
                shareType = scene,
            ),
    )
}
