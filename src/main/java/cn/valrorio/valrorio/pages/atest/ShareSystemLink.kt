/*
 * Sends a fixed link share through the system share service; only its summary differs from the
 * Douyin link test.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService

suspend fun shareSystemLink() {
    val service = systemShareService
    service.share(
        ShareContent(
            type = ShareType.LINK,
            title = "示例应用官网",
            summary = "示例应用 Android 系统分享链接测试",
            href = "https://www.demo-site.example"
        )
    )
}
