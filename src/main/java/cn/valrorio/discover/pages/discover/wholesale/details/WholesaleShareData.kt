package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType

// 分享按钮使用的链接分享数据。
data class WholesaleShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
) {
    /**
     * Link type uses href as target and prefers the system share intent.
     */
    fun toShareContent(): ShareContent =
        ShareContent(ShareType.LINK, title, summary, href, imageUrl, preferIntent = true)
}
