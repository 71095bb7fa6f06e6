/*
 * Sends a fixed image share: one suspending call to kuaishouService.share with IMAGE-type content.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.kuaishouService

/**
 * 分享图片
 */
suspend fun shareImage()
{
    // Sets imageUrl rather than href, and suspends until share returns.
    kuaishouService.share(
        ShareContent(
            type = ShareType.IMAGE,
            title = "示例应用图片分享",
            summary = "Android 快手图片分享测试",
            imageUrl = "https://download.demo-company.example/app/sign.png"
        )
    )
}
