/*
 * Shares car details through weChatService, and its body matches carDetailsShareFirstOption branch
 * for branch.
 */
package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService

internal suspend fun carDetailsShareSecondOption(
    shareImage: String,
    data: CarDetailsShareData
) {
    if (shareImage.isNotBlank()) {
        // Same as the first option.
        weChatService.shareImage(
            imageUrl = shareImage,
            config = MessageConfig(title = data.title)
        )
    } else {
        // The web-link fallback also matches the first option, using href, title, summary and
        // imageUrl.
        weChatService.shareWeb(
            url = data.href,
            config = MessageConfig(
                title = data.title,
                description = data.summary,
                thumb = data.imageUrl
            )
        )
    }
}
