/*
 * Holds one poster template's fields, each with a default; when omitted, raw gets a new empty
 * JSONObject per instance.
 */
package cn.valrorio.shop.pages.shop.share.preview.poster

import org.json.JSONObject

data class PreviewPosterTemplateItem(
    val id: Int = 0,
    val templateType: String = "",
    val templateIndex: Int = 0,
    val designWidth: Int = 750,
    val designHeight: Int = 1334,
    val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val fuzzyIndex: Int = 0,
    val raw: JSONObject = JSONObject()
)
