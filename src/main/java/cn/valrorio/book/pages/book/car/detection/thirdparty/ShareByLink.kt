/*
 * Shares the report as a link through the system share service, copying the title, summary, href
 * and image URL from the share data, and returns the service's Boolean result.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService

/**
 * 外部检测报告链接分享处理函数。
 * 出口1：调用系统分享接口分享链接，返回分享结果。
 */
internal suspend fun shareByLink(data: ThirdpartyShareData): Boolean {
    return systemShareService.share(
        ShareContent(
            type = ShareType.LINK,
            title = data.title,
            summary = data.summary,
            href = data.href,
            imageUrl = data.imageUrl,
        ),
    )
}
