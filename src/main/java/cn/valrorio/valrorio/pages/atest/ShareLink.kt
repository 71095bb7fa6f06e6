/*
 * Sends a fixed link share: one suspending call to kuaishouService.share with LINK-type content.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.kuaishouService

/**
 * 分享链接
 */
suspend fun shareLink(){
    // Sets href rather than imageUrl, and suspends until share returns.
    kuaishouService.share(
        ShareContent(
            type = ShareType.LINK,
            title = "示例应用官网",
            summary = "示例应用 Android 快手分享链接测试",
            href = "https://www.demo-company.example"
        )
    )
}
