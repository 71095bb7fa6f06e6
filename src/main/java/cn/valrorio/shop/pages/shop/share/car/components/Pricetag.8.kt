package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.pages.shop.share.render.PosterTemplateCss
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateDocument
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateNode
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * 模糊二维码开启时优先使用 fuzzyQr：链接直接返回，JSON 依次取 qrcode1、qrcode、qrcode2，否则回退到数据中的二维码链接。
 */
private fun ShareCarPricetagPreviewItem.resolvePricetagQrUrl(data: ShareCarMappedData): String {
    val primary = data.qr.url
    val rawFuzzyQr = fuzzyQr.trim()
    // A fuzzyIndex of 0 turns the fuzzy code off, and blank fuzzyQr is ignored, so both fall
    // through to the data's own code.
    if (fuzzyIndex != 0 && !rawFuzzyQr.isNullOrBlank()) {
        // Absolute http(s) links and root-relative paths are returned as they are, without a JSON
        // parse.
        if (rawFuzzyQr.startsWith("http://") || rawFuzzyQr.startsWith("https://") || rawFuzzyQr.startsWith("/")) {
            return rawFuzzyQr
        }

        // Text that is neither a link nor a JSON object falls back to the primary code.
        val fuzzyJson = runCatching { JSONObject(rawFuzzyQr) }.getOrNull()
        if (fuzzyJson != null) {
            val qrcode1 = fuzzyJson.optString("qrcode1").trim()
            val qrcode = fuzzyJson.optString("qrcode").trim()
            val qrcode2 = fuzzyJson.optString("qrcode2").trim()
            return qrcode1.takeUnless { it.isNullOrBlank() }
                ?: qrcode.takeUnless { it.isNullOrBlank() }
                ?: qrcode2.takeUnless { it.isNullOrBlank() }
                ?: primary
        }
    }
    return primary
}

//region 智能解析与序列化

/**
 * 模板对象转 JSON 字符串；无法识别时返回空串。
 */
private fun Any?.asPricetagTemplateJson(): String {
    // JSONObject.NULL is handled like null. Strings are only trimmed, not checked to be JSON.
    return when (this) {
        null, JSONObject.NULL -> ""
        is String -> trim()
        is JSONObject -> toString()
        is Map<*, *> -> JSONObject(this).toString()
        else -> ""
    }
}

/**
 * 配置公式：
 * 宽 = 220 * designWidth / designHeight。
 */
private fun ShareCarPricetagPreviewItem.previewWidth(): Int {
    val width = designWidth.takeIf { it > 0 } ?: templateData?.size?.width?.takeIf { it > 0 }
    val height = designHeight.takeIf { it > 0 } ?: templateData?.size?.height?.takeIf { it > 0 }
    return when {
        // Design size outranks template size, each side chosen on its own. 750x1060 gives
        // 220*750/1060 = 155.7, rounded to 156. The result is never below 56.
        width != null && height != null -> (220f * width / height).roundToInt().coerceAtLeast(56)
        this.width > 0 && this.height > 0 -> (220f * this.width / this.height).roundToInt().coerceAtLeast(56)
        else -> 156
    }
}

/**
 * 为标签生成稳定 key。
 */
private fun ShareCarPricetagPreviewItem.pricetagStableKey(
    index: Int,
    renderData: ShareCarMappedData,
    renderDataList: List<ShareCarMappedData>
): String {
    val resolvedData = resolveRenderData(index, renderData, renderDataList)
    val imgUrl = imageUrl.takeIf { it.isNotBlank() } ?: resolvedData.imgList.firstOrNull().orEmpty()
    // Index comes first so duplicate items still get distinct keys. Length sits beside each hash,
    // so texts whose hashes collide still differ when their lengths differ.
    return listOf(
        index,
        id,
        templateType,
        templateIndex,
        width,
        height,
        fuzzyIndex,
        fuzzyQr.length,
        fuzzyQr.stablePricetagHash(),
        customText.length,
        customText.stablePricetagHash(),
        imgUrl
    ).joinToString("_")
}

private fun String.stablePricetagHash(): Int {
    // Same characters always give the same number, e.g. "ab": 0*31+97 = 97, then 97*31+98 = 3105.
    return fold(0) { hash, char -> (hash * 31 + char.code) % Int.MAX_VALUE }
}

private fun Int.coerceInItems(items: List<ShareCarPricetagPreviewItem>): Int {
    // An empty list still yields 0, which is not a valid index there.
    return if (items.isEmpty()) 0 else coerceIn(0, items.lastIndex)
}

//endregion

//region 对象转换
/**
 * 把列表或 JSONArray 转成标签项列表，无法识别的元素被跳过。
 */
private fun Any?.asPricetagItems(): List<ShareCarPricetagPreviewItem> {
    val value = parsePricetagJsonValue()
    // The fallback id is the element's position in the source, so skipped elements still use up an
    // index.
    return when (value) {
        is List<*> -> value.mapIndexedNotNull { index, item -> item.asPricetagItem(index) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).asPricetagItem(index)
        }

        else -> emptyList()
    }
}

private fun Any?.asPricetagItem(index: Int): ShareCarPricetagPreviewItem? {
    return when (this) {
        is ShareCarPricetagPreviewItem -> this
        else -> {
            // Entries that cannot be read as a map are dropped.
            val map = asPricetagMap() ?: return null
            val designWidth = map["designWidth"].asInt(750)
            val designHeight = map["designHeight"].asInt(1060)
            // A missing or non-positive height becomes 220, so the width derived from it is never
            // scaled by zero.
            val previewHeight = map["height"].asInt(220).takeIf { it > 0 } ?: 220
            val fallbackPreviewWidth = calculatePricetagPreviewWidth(designWidth, designHeight, previewHeight)
            ShareCarPricetagPreviewItem(
                id = map["id"].asInt(index),
                templateType = map["templateType"].asString(),
                templateIndex = map["templateIndex"].asInt(),
                designWidth = designWidth,
                designHeight = designHeight,
                templateData = map["templateData"].asPosterPresetTemplateData(),
                imageUrl = map["imageUrl"].asString(),
                width = map["width"].asInt(fallbackPreviewWidth).takeIf { it > 0 } ?: fallbackPreviewWidth,
                height = previewHeight,
                fuzzyIndex = map["fuzzyIndex"].asInt(),
                fuzzyQr = map["fuzzyQr"].asString(),
                showShoufu = map["showShoufu"].asBoolean(),
                showImg = map["showImg"].asBoolean(),
                showConfig = map["showConfig"].asBoolean(),
                showCustomText = map["showCustomText"].asBoolean(),
                customText = map["customText"].asString()
            )
        }
    }
}

/**
 * The default 750x1060 at height 220 also gives 156, matching the fallback used when any input is
 * not positive.
 */
private fun calculatePricetagPreviewWidth(designWidth: Int, designHeight: Int, previewHeight: Int): Int {
    return if (designWidth > 0 && designHeight > 0 && previewHeight > 0) {
        (previewHeight.toFloat() * designWidth / designHeight).roundToInt().coerceAtLeast(56)
    } else {
        156
    }
}

private fun Any?.asPosterPresetTemplateData(): PosterPresetTemplateData? {
    when (this) {
        is PosterPresetTemplateData -> return this
        else -> {
            val map = asPricetagMap() ?: return null
            val size = map["size"].asPricetagMap()?.let { sizeMap ->
                PosterTemplateSize(
                    width = sizeMap["width"].asInt(),
                    height = sizeMap["height"].asInt()
                )
            }
            // The whole map is kept as raw template data beside the parsed size. Size is null when
            // "size" is absent.
            return PosterPresetTemplateData(size, map)
        }
    }
}

/**
 * Never null: anything else becomes default mapped data.
 */
private fun Any?.asShareCarMappedData(): ShareCarMappedData {
    return when (this) {
        is ShareCarMappedData -> this
        else -> createDefaultShareCarMappedData()
    }
}

private fun Any?.asShareCarMappedDataList(): List<ShareCarMappedData> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item as? ShareCarMappedData }
        else -> emptyList()
    }
}

/**
 * Unparseable strings and unknown types give an empty document instead of failing.
 */
private fun Any?.asPricetagPosterDocument(): PosterTemplateDocument {
    return when (this) {
        is PosterTemplateDocument -> this
        is JSONObject -> toPricetagPosterDocument()
        is Map<*, *> -> toPricetagPosterDocument()
        is String -> runCatching { JSONObject(this).toPricetagPosterDocument() }.getOrDefault(PosterTemplateDocument())
        else -> PosterTemplateDocument()
    }
}

private fun JSONObject.toPricetagPosterDocument(): PosterTemplateDocument {
    return PosterTemplateDocument(
        css = optAny("css").asPricetagTemplateCss(),
        views = optAny("views").asPricetagNodeList()
    )
}

private fun Map<*, *>.toPricetagPosterDocument(): PosterTemplateDocument {
    return PosterTemplateDocument(
        css = this["css"].asPricetagTemplateCss(),
        views = this["views"].asPricetagNodeList()
    )
}

/**
 * A string is parsed as a JSON array, and a parse failure gives an empty list.
 */
private fun Any?.asPricetagNodeList(): List<PosterTemplateNode> {
    return when (this) {
        is JSONArray -> (0 until length()).map { index -> opt(index).asPricetagNode() }
        is List<*> -> map { item -> item.asPricetagNode() }
        is Array<*> -> map { item -> item.asPricetagNode() }
        is String -> runCatching { JSONArray(this).asPricetagNodeList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * css and views stay null when their key gives null, which keeps an absent key distinct from an
 * empty value.
 */
private fun Any?.asPricetagNode(): PosterTemplateNode {
    return when (this) {
        is PosterTemplateNode -> this
        is JSONObject -> PosterTemplateNode(
            type = optAny("type").asNullableString(),
            src = optAny("src").asNullableString(),
            text = optAny("text").asNullableString(),
            css = optAny("css").asPricetagTemplateCss().takeIf { optAny("css") != null },
            views = optAny("views").asPricetagNodeList().takeIf { optAny("views") != null }
        )

        is Map<*, *> -> PosterTemplateNode(
            type = get("type").asNullableString(),
            src = get("src").asNullableString(),
            text = get("text").asNullableString(),
            css = get("css").asPricetagTemplateCss().takeIf { get("css") != null },
            views = get("views").asPricetagNodeList().takeIf { get("views") != null }
        )

        else -> PosterTemplateNode()
    }
}

//endregion
