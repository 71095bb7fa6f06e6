/*
 * Sends a text-only share through the system share service, suspending until its share call
 * returns.
 */
package cn.valrorio.valrorio.pages.atest

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService

suspend fun shareSystemText() {
    val service = systemShareService
    // Text shares set neither href nor imageUrl.
    service.share(
        ShareContent(
            type = ShareType.TEXT,
            title = "示例应用",
            summary = "这是一条 Android 系统分享测试文本"
        )
    )
}
