/*
 * Link share fields, all empty by default, copied field by field into ShareContent.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType

/**
 * Blank fields are passed through unchanged, so a default instance yields a LINK share with empty
 * strings.
 */
internal data class CitywideShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = ""
) {
    /**
     * Always builds a LINK share.
     */
    fun toShareContent(): ShareContent =
        ShareContent(
            type = ShareType.LINK,
            title = title,
            summary = summary,
            href = href,
            imageUrl = imageUrl
        )
}
