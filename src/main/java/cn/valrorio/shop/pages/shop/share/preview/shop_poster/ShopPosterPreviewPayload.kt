/*
 * Carries one shop poster preview: image and QR links, type and selection indices, language flags,
 * a design size defaulting to 750 by 1500, and the poster style JSON.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import org.json.JSONObject

internal data class ShopPosterPreviewPayload(
    val name: String = "预览",
    val imageUrl: String = "",
    val qrUrl: String = "",
    val typeLength: Int = 0,
    val typeIndex: Int = 0,
    val selectedIndex: Int = 0,
    val currentTypeMaxIndex: Int = 0,
    val showLang: Boolean = false,
    val shopSwitchLang: Boolean = false,
    val designWidth: Int = 750,
    val designHeight: Int = 1500,
    val posterCssData: JSONObject = JSONObject(),
    val raw: JSONObject = JSONObject(),
) {
    /**
     * False when the "views" entry gives no array or an empty one.
     */
    val hasTemplateData: Boolean
        get() = posterCssData.opt("views").asJsonArray()?.length()?.let { it > 0 } ?: false
}
