package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType

private data class CitywideShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = ""
) {
    /**
     * Always builds a LINK share with the menu shown; summary becomes the share content.
     */
    fun toShareContent(): ShareContent =
        ShareContent(
            type = ShareType.LINK,
            title = title,
            content = summary,
            href = href,
            imageUrl = imageUrl,
            showMenu = true
        )
}
