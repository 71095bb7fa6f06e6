/*
 * Describes one video preset; unless set otherwise, it is 750 by 1500 with no data and a blank
 * key.
 */
package cn.valrorio.shop.pages.shop.share.car.videos

import cn.valrorio.shop.services.PosterPresetTemplateData

data class VideoPresetTemplate(
    val key: String = "",
    val templateIndex: Int = 0,
    val designWidth: Int = 750,
    val designHeight: Int = 1500,
    val templateData: PosterPresetTemplateData? = null,
)
