/*
 * Holds one car's sbId, sale status, car system, image URL and raw JSON, defaulting to empty
 * values.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import org.json.JSONObject

data class PreviewDownloadCarItem(
    val sbId: Long = 0L,
    val saleStatus: String = "",
    val carSystem: String = "",
    val imageUrl: String = "",
    val carData: JSONObject = JSONObject()
)
