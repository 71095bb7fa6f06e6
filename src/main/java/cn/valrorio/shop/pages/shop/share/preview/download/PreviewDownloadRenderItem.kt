/*
 * Describes one car ready to render: its index, sbId, sale status and car system, paired with its
 * template, mapped share data and poster CSS data.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.createDefaultShareCarMappedData

/**
 * Defaults are evaluated per construction, so each item gets its own template, default mapped data
 * and CSS data, and none of these three is null.
 */
data class PreviewDownloadRenderItem(
    val index: Int = 0,
    val sbId: Long = 0,
    val saleStatus: String = "",
    val carSystem: String = "",
    val templateItem: PreviewDownloadTemplateItem = PreviewDownloadTemplateItem(),
    val renderData: ShareCarMappedData = createDefaultShareCarMappedData(),
    val cssData: PosterCssData = PosterCssData()
)
