/*
 * Sends a fixed image share through the system share service, using the same title and image URL
 * as the Douyin image test.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService

suspend fun shareSystemImage() {
    val service = systemShareService
    // Only the summary differs from the Douyin image content.
    service.share(
        ShareContent(
            type = ShareType.IMAGE,
            title = "示例应用图片分享",
            summary = "Android 系统图片分享测试",
            imageUrl = "https://download.demo-site.example/app/sign.png"
        )
    )
}
