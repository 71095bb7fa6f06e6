/*
 * Sends one fixed link share through the Douyin service, suspending until its share call returns.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.douyinService

suspend fun shareDouyinLink() {
    val service = douyinService
    // Link shares carry href instead of imageUrl.
    service.share(
        ShareContent(
            type = ShareType.LINK,
            title = "示例应用官网",
            summary = "示例应用 Android 抖音分享链接测试",
            href = "https://www.demo-site.example"
        )
    )
}
