package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService

internal suspend fun carDetailsShareSecondOption(
    shareImage: String,
    data: CarDetailsShareData
) {
    if (shareImage.isNotBlank()) {
        // Same as the first option except forceChoice is 1.
        weChatService.shareImage(
            imageUrl = shareImage,
            config = MessageConfig(title = data.title, forceChoice = 1)
        )
    } else {
        weChatService.shareWeb(
            link = data.href,
            config = MessageConfig(
                title = data.title,
                description = data.summary,
                image = data.imageUrl,
                forceChoice = 1
            )
        )
    }
}
