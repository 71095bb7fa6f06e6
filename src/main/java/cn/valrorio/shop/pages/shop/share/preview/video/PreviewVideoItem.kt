/*
 * Holds one video preview entry: id, template index, optional preset template data, a design size
 * defaulting to 750 by 1500, an image link, its dimensions and raw JSON.
 */
package cn.valrorio.shop.pages.shop.share.preview.video

import cn.valrorio.shop.services.PosterPresetTemplateData
import org.json.JSONObject

internal data class PreviewVideoItem(
    val id: Int = 0,
    val templateIndex: Int = 0,
    val designWidth: Int = 750,
    val designHeight: Int = 1500,
    val templateData: PosterPresetTemplateData? = null,
    val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val raw: JSONObject = JSONObject(),
)
