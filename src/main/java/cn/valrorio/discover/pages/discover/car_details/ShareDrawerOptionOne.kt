/*
 * Shares car details through the WeChat service with shareType 1, preferring a ready image over a
 * web link.
 */
package cn.valrorio.discover.pages.discover.car_details

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.getWeChatService

internal suspend fun shareDrawerOptionOne(
    shareImage: String,
    data: CarDetailsShareData
) {
    // A blank image path falls back to sharing href, with title, summary and imageUrl as the
    // thumbnail.
    if (shareImage.isNotBlank()) {
        getWeChatService().shareImage(
            imagePath = shareImage,
            config = MessageConfig(title = data.title, shareType = 1)
        )
    } else {
        getWeChatService().shareWeb(
            url = data.href,
            config = MessageConfig(
                title = data.title,
                description = data.summary,
                thumb = data.imageUrl,
                shareType = 1
            )
        )
    }
}
