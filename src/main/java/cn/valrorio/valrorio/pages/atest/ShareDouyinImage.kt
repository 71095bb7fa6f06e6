/*
 * Sends one fixed image share through the Douyin service, suspending until its share call returns.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.douyinService

suspend fun shareDouyinImage() {
    val service = douyinService
    // Image shares set imageUrl and leave href unset.
    service.share(
        ShareContent(
            type = ShareType.IMAGE,
            title = "示例应用图片分享",
            summary = "Android 抖音图片分享测试",
            imageUrl = "https://download.demo-site.example/app/sign.png"
        )
    )
}
