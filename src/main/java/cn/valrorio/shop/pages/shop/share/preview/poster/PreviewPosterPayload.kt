/*
 * Holds what a poster preview works from: poster and price-tag template lists, each with its own
 * selected index, the fields to draw in renderData, ids, and the selections and source data as raw
 * JSON.
 */
package cn.valrorio.shop.pages.shop.share.preview.poster

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field has a default, so PreviewPosterPayload() is valid. copy() shares the same JSONArray
 * and JSONObject instances, and org.json does not override equals, so equality compares those by
 * reference.
 */
internal data class PreviewPosterPayload(
    val mode: String = "poster",
    val posterItems: List<PreviewPosterTemplateItem> = emptyList(),
    val pricetagItems: List<PreviewPosterTemplateItem> = emptyList(),
    val selectedPosterIndex: Int = 0,
    val selectedPricetagIndex: Int = 0,
    val renderData: PreviewPosterRenderData = PreviewPosterRenderData(),
    val userId: Long = 0L,
    val storeId: Long = 0L,
    val carSbId: Long = 0L,
    val shareName: String = "",
    val imageSelections: JSONArray = JSONArray(),
    val configSelections: JSONArray = JSONArray(),
    val shopData: JSONObject = JSONObject(),
    val sourceCar: JSONObject = JSONObject(),
    val originalPrice: String = "",
    val originalHallPrice: String = "",
    val showLang: Boolean = false,
    val carType: String = "私家车",
    val shareLanguageCode: String = "zh",
    val raw: JSONObject = JSONObject()
)
