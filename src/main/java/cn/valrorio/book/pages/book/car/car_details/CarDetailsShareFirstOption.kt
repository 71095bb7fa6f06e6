/*
 * Shares car details through weChatService, sending an image when one is given and a web link card
 * otherwise.
 */
package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService

internal suspend fun carDetailsShareFirstOption(
    shareImage: String,
    data: CarDetailsShareData
) {
    // A blank shareImage falls back to a link built from href, with the title, summary and
    // imageUrl as thumbnail.
    if (shareImage.isNotBlank()) {
        weChatService.shareImage(
            imageUrl = shareImage,
            config = MessageConfig(title = data.title)
        )
    } else {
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
