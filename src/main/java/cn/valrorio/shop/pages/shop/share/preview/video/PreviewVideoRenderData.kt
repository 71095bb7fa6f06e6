/*
 * Carries the title, subtitle, price, image URLs, QR URL and store name for a preview; each
 * defaults to empty.
 */
package cn.valrorio.shop.pages.shop.share.preview.video

import org.json.JSONObject

internal data class PreviewVideoRenderData(
    val carTitle: String = "",
    val carSubtitle: String = "",
    val price: String = "",
    val imageUrls: List<String> = emptyList(),
    val qrUrl: String = "",
    val storeName: String = "",
    val raw: JSONObject = JSONObject()
)
