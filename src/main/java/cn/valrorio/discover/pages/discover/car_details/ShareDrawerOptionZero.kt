/*
 * Shares car details through the WeChat service with shareType 0, sending an image when one is
 * given.
 */
package cn.valrorio.discover.pages.discover.car_details

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.getWeChatService

internal suspend fun shareDrawerOptionZero(
    shareImage: String,
    data: CarDetailsShareData
) {
    // Without an image path, the href is shared as a web page, with title, summary and imageUrl as
    // the thumb.
    if (shareImage.isNotBlank()) {
        getWeChatService().shareImage(
            imagePath = shareImage,
            config = MessageConfig(title = data.title, shareType = 0)
        )
    } else {
        getWeChatService().shareWeb(
            url = data.href,
            config = MessageConfig(
                title = data.title,
                description = data.summary,
                thumb = data.imageUrl,
                shareType = 0
            )
        )
    }
}
