package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import org.json.JSONObject

// The fuzzy QR value is either a direct link or a JSON object holding alternative QR codes.
private fun resolvePosterQrUrl(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    val baseQr = data.qr.url
    val rawQr = item.fuzzyQr.trim()
    // A zero fuzzyIndex or a blank fuzzyQr means the car's own QR link is used.
    if (item.fuzzyIndex == 0 || rawQr.isBlank()) return baseQr
    // Absolute http(s) links and root-relative paths are returned as they are. Anything else is
    // read as JSON.
    if (rawQr.startsWith("http://") || rawQr.startsWith("https://") || rawQr.startsWith("/")) return rawQr
    // Text that does not parse as a JSON object falls back to the car's QR link.
    val parsed = runCatching { JSONObject(rawQr) }.getOrNull() ?: return baseQr
    val originalQr = parsed.optString("qrcode").trim()
    val qr1 = parsed.optString("qrcode1").trim()
    val qr2 = parsed.optString("qrcode2").trim()
    // Sold templates try qrcode2 first and other templates try qrcode1 first. Each then falls back
    // to qrcode, then the remaining variant, then the car's QR link.
    return if (isSoldPosterTemplate(item)) {
        qr2.ifBlank { originalQr.ifBlank { qr1.ifBlank { baseQr } } }
    } else {
        qr1.ifBlank { originalQr.ifBlank { qr2.ifBlank { baseQr } } }
    }
}

private fun isSoldPosterTemplate(item: ShareCarPosterPreviewItem): Boolean {
    val type = item.templateType.trim()
    return type == "已售图" || type.contains("已售")
}

private fun asPosterTemplateJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> ""
    is JSONObject -> value.toString()
    is Map<*, *> -> JSONObject(value).toString()
    is String -> value.trim()
    else -> ""
}

private fun previewWidth(item: ShareCarPosterPreviewItem): Int {
    item.width.takeIf { it > 0 }?.let { return it }
    // With no design height, a 0.62 ratio is used. For 750x1334 the ratio is about 0.562, giving
    // 220 * 0.562 = 123.
    val ratio = if (item.designHeight > 0) item.designWidth.toFloat() / item.designHeight else 0.62f
    return (220f * ratio).toInt().coerceIn(96, 220)
}

private fun previewHeight(item: ShareCarPosterPreviewItem): Int {
    item.height.takeIf { it > 0 }?.let { return it }
    return 220
}

private fun posterStableKey(item: ShareCarPosterPreviewItem, renderData: ShareCarMappedData): String {
    val firstImage = renderData.imgList.firstOrNull { isUsablePosterImage(it) }.orEmpty()
    val firstConfig = renderData.configs.firstOrNull()?.name.orEmpty()
    val lastConfig = renderData.configs.lastOrNull()?.name.orEmpty()
    // Only the length of fuzzyQr goes into the key, so a new QR value of the same length keeps the
    // same key.
    return "${item.id}_${item.templateType}_${item.templateIndex}_${item.imageUrl}_${item.width}_${item.height}_${item.fuzzyIndex}_${item.fuzzyQr.length}_${renderData.car.oldPrice}_${renderData.car.price}_${renderData.qr.url}_${renderData.imgList.size}_${firstImage}_${renderData.configs.size}_${firstConfig}_$lastConfig"
}

private fun isUsablePosterImage(value: String): Boolean {
    val text = value.trim()
    if (text.isBlank()) return false
    // The alpha.png placeholder never counts as a usable first image.
    if (text.contains("/static/icon/alpha.png") || text.endsWith("alpha.png")) return false
    return true
}

private fun asPosterItems(value: Any?): List<ShareCarPosterPreviewItem> {
    return when (val parsed = parsePosterJsonValue(value)) {
        is List<*> -> parsed.mapIndexedNotNull { index, item -> asPosterItem(item, index) }
        is org.json.JSONArray -> (0 until parsed.length()).mapNotNull { index -> asPosterItem(parsed.opt(index), index) }
        else -> emptyList()
    }
}

private fun asPosterItem(value: Any?, index: Int): ShareCarPosterPreviewItem? {
    if (value is ShareCarPosterPreviewItem) return value
    val map = asPosterMap(value) ?: return null
    val designWidth = asInt(map["designWidth"], 750)
    val designHeight = asInt(map["designHeight"], 1334)
    // A missing or non-positive height becomes 220, and the default width is derived from this
    // height.
    val previewHeight = asInt(map["height"], 220).takeIf { it > 0 } ?: 220
    return ShareCarPosterPreviewItem(
        id = asInt(map["id"], index),
        templateType = asString(map["templateType"]),
        templateIndex = asInt(map["templateIndex"]),
        designWidth = designWidth,
        designHeight = designHeight,
        templateData = asPosterPresetTemplateData(map["templateData"]),
        imageUrl = asString(map["imageUrl"]),
        width = asInt(map["width"], calculatePosterPreviewWidth(designWidth, designHeight, previewHeight)).takeIf { it > 0 }
            ?: calculatePosterPreviewWidth(designWidth, designHeight, previewHeight),
        height = previewHeight,
        showShoufu = asBoolean(map["showShoufu"]),
        showConfig = asBoolean(map["showConfig"]),
        fuzzyIndex = asInt(map["fuzzyIndex"]),
        fuzzyQr = asString(map["fuzzyQr"])
    )
}

private fun calculatePosterPreviewWidth(designWidth: Int, designHeight: Int, previewHeight: Int): Int {
    // If any dimension is zero or negative, the width is a fixed 140.
    if (designWidth <= 0 || designHeight <= 0 || previewHeight <= 0) return 140
    // For example, 750x1334 at height 220 gives 123, kept within 96..220.
    return (previewHeight * (designWidth.toFloat() / designHeight)).toInt().coerceIn(96, 220)
}

private fun asPosterPresetTemplateData(value: Any?): PosterPresetTemplateData? {
    if (value is PosterPresetTemplateData) return value
    val map = asPosterMap(value) ?: return null
    val size = asPosterMap(map["size"])?.let { sizeMap ->
        PosterTemplateSize(asInt(sizeMap["width"]), asInt(sizeMap["height"]))
    }
    return PosterPresetTemplateData(size = size, rawData = map)
}

private fun asShareCarMappedData(value: Any?): ShareCarMappedData {
    return value as? ShareCarMappedData ?: createDefaultShareCarMappedData()
}

private fun parsePosterJsonValue(value: Any?): Any? {
    if (value !is String) return value
    val text = value.trim()
    if (text.isEmpty()) return value
    // Strings that do not start with a brace or bracket, and strings that fail to parse, are
    // returned unchanged.
    if (!text.startsWith("{") && !text.startsWith("[")) return value
    return try {
        if (text.startsWith("{")) JSONObject(text) else org.json.JSONArray(text)
    } catch (e: Exception) {
        value
    }
}

@Suppress("UNCHECKED_CAST")
private fun asPosterMap(value: Any?): Map<String, Any?>? {
    return when (val parsed = parsePosterJsonValue(value)) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> LinkedHashMap<String, Any?>().apply {
            val keys = parsed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // JSONObject.NULL becomes Kotlin null, so later lookups see a plain null.
                put(key, if (parsed.opt(key) == JSONObject.NULL) null else parsed.opt(key))
            }
        }
        else -> null
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number -> value.toString()
    is Boolean -> value.toString()
    else -> defaultValue
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Int -> value
    is Long -> value.toInt()
    is Double -> value.toInt()
    is Float -> value.toInt()
    is Number -> value.toInt()
    is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
    else -> defaultValue
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes", "是" -> true
        "0", "false", "n", "no", "否" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

private fun asPosterClickAction(value: Any?): () -> Unit {
    // Anything that is not a function becomes a no-op click handler.
    return value as? (() -> Unit) ?: { Unit }
}
