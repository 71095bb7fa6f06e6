package cn.valrorio.shop.pages.shop.share.preview.download

import cn.valrorio.shop.services.ShareCarSourceQr
import org.json.JSONArray
import org.json.JSONObject

// 处理分享预览下载相关能力。

// 字符串形式直接作为链接；看起来像图片地址时同时作为二维码图片。
private fun Any?.toQrData(): PreviewDownloadQrData {
    if (this is String) {
        val value = this.trim()
        val isImage = value.contains("qrcode", ignoreCase = true) ||
            value.endsWith(".png", ignoreCase = true) ||
            value.endsWith(".jpg", ignoreCase = true) ||
            value.endsWith(".jpeg", ignoreCase = true) ||
            value.endsWith(".webp", ignoreCase = true)
        return PreviewDownloadQrData(
            href = value,
            href2 = value,
            qrcode1 = if (isImage) value else "",
            qrcode2 = if (isImage) value else ""
        )
    }
    val json = this.asJsonObject() ?: return PreviewDownloadQrData()
    val qrcode = json.optValue("qrcode").asString().trim()
    val hall = json.optValue("hall").asString().trim()
    return PreviewDownloadQrData(
        token = json.optValue("token").asString(),
        href = json.optValue("href").asString(),
        href2 = json.optValue("href2").asString().ifBlank { hall },
        qrcode1 = json.optValue("qrcode1").asString().ifBlank { qrcode },
        qrcode2 = json.optValue("qrcode2").asString().ifBlank { qrcode }
    )
}

private fun PreviewDownloadQrData.toShareSourceQr(): ShareCarSourceQr {
    return ShareCarSourceQr(
        qrcode1 = qrcode1,
        qrcode2 = qrcode2,
        href = href,
        href2 = href2
    )
}

private fun PreviewDownloadQrData.toJsonString(): String {
    return JSONObject().apply {
        put("token", token)
        put("href", href)
        put("href2", href2)
        put("qrcode1", qrcode1)
        put("qrcode2", qrcode2)
        // The combined "qrcode" key takes qrcode1, or qrcode2 when qrcode1 is blank.
        put("qrcode", qrcode1.takeIf { it.isNotBlank() } ?: qrcode2)
    }.toString()
}

/**
 * Sources are tried in order: carImg.first, then the url of the first carImg.list entry, then a
 * cover frame of carVideo. An empty string means none was usable.
 */
private fun JSONObject.parseImageUrl(): String {
    val carImg = optValue("carImg").asJsonObject()
    val first = carImg?.optValue("first").asString().normalizeDownloadImageUrl()
    if (first.isNotBlank()) {
        return first
    }

    val list = carImg?.optValue("list").asJsonArray()
    val firstListUrl = list?.optJSONObject(0)?.optValue("url")
    val fromList = firstListUrl.asString().normalizeDownloadImageUrl()
    if (fromList.isNotBlank()) {
        return fromList
    }

    val fromVideo = optValue("carVideo").asString().toVideoSnapshotUrl()
    if (fromVideo.isNotBlank()) {
        return fromVideo
    }

    return ""
}

private fun String.normalizeDownloadImageUrl(): String {
    val url = trim()
    if (url.isBlank()) {
        return ""
    }

    return if (
        !url.startsWith("http://", ignoreCase = true) &&
        !url.startsWith("https://", ignoreCase = true) &&
        !url.startsWith("file://", ignoreCase = true) &&
        !url.startsWith("content://", ignoreCase = true)
    ) {
        // 相对路径拼接素材基地址。
        "https://cdn.example/img/${url.removePrefix("/")}"
    } else {
        url
    }
}

private fun String.toVideoSnapshotUrl(): String {
    val normalized = normalizeDownloadImageUrl()
    if (normalized.isBlank()) {
        return ""
    }
    // 视频链接追加快照参数，下载时取静态封面。
    val base = normalized.substringBefore("?")
    return "$base?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
}

// 模糊类型：0 原样，1 小数位打码，2 整数末位打码，4 原样，其余返回 "-1"。
private fun fuzzyPrice(rawPrice: String, fuzzyIndex: Int): String {
    val normalized = rawPrice.trim()
    if (normalized.isBlank() || normalized == "0") {
        return normalized
    }
    return when (fuzzyIndex.normalizeFuzzyPriceType()) {
        0 -> normalized
        // Type 1 masks every decimal digit: "12.50" becomes "12.xx", and a whole number gains one
        // masked place, so "12" becomes "12.x".
        1 -> {
            if (!normalized.contains('.')) {
                "$normalized.x"
            } else {
                val left = normalized.substringBefore('.')
                val right = normalized.substringAfter('.')
                "$left." + "x".repeat(right.length)
            }
        }

        // Type 2 masks the last integer digit: "128" becomes "12x", "12.5" becomes "1x.5", and "5"
        // becomes "x".
        2 -> {
            if (!normalized.contains('.')) {
                normalized.dropLast(1) + "x"
            } else {
                val left = normalized.substringBefore('.')
                val right = normalized.substringAfter('.')
                left.dropLast(1) + "x." + right
            }
        }

        4 -> normalized
        else -> "-1"
    }
}

private fun Int.normalizeFuzzyPriceType(): Int {
    if (this < 0) {
        return 0
    }
    // Negative types fall back to 0 and types above 4 wrap modulo 5, so 7 becomes 2 and 8 becomes
    // 3. Type 3 is not handled in fuzzyPrice and yields "-1".
    return if (this > 4) this % 5 else this
}

private fun JSONArray?.toJsonObjectList(): List<JSONObject> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            // Items that are not objects are skipped, so list positions can differ from array
            // indices.
            val item = opt(index).asJsonObject()
            if (item != null) {
                add(item)
            }
        }
    }
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index).asString().trim()
            if (value.isNotBlank()) {
                add(value)
            }
        }
    }
}

private fun Any?.asJsonObject(): JSONObject? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> this
        is Map<*, *> -> JSONObject(this)
        is String -> {
            val text = this.trim()
            if (!text.startsWith("{")) {
                null
            } else {
                runCatching { JSONObject(text) }.getOrNull()
            }
        }

        else -> null
    }
}

private fun Any?.asJsonArray(): JSONArray? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONArray -> this
        is List<*> -> JSONArray(this)
        is String -> {
            val text = this.trim()
            if (!text.startsWith("[")) {
                null
            } else {
                runCatching { JSONArray(text) }.getOrNull()
            }
        }

        else -> null
    }
}

private fun JSONObject.optValue(key: String): Any? {
    // A missing key and an explicit JSON null both give null, so the as* defaults apply to either.
    if (!has(key)) {
        return null
    }
    val value = opt(key)
    return if (value == JSONObject.NULL) null else value
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val normalized = this.trim().lowercase()
            normalized in setOf("true", "1", "yes", "y", "是", "开启")
        }

        else -> defaultValue
    }
}

private fun Any?.asTemplateJson(): String {
    return when (this) {
        null, JSONObject.NULL -> ""
        is JSONObject, is JSONArray -> this.toString()
        is Map<*, *> -> JSONObject(this).toString()
        is String -> this.trim()
        else -> ""
    }
}

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> {
            // A linked map keeps the JSON key order, and JSON null becomes Kotlin null at every
            // depth.
            val result = linkedMapOf<String, Any?>()
            val keys = this.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result[key] = this.opt(key).normalizeJsonValue()
            }
            result
        }

        is JSONArray -> {
            val result = mutableListOf<Any?>()
            for (index in 0 until this.length()) {
                result.add(this.opt(index).normalizeJsonValue())
            }
            result
        }

        else -> this
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // A missing or non-numeric "code" falls back to "status", and 0 is used when both are absent.
    return this["code"].asLong(this["status"].asLong()).toInt()
}

private fun firstNonEmpty(vararg values: String): String {
    return values.firstNotNullOfOrNull { value ->
        value.trim().takeIf { it.isNotEmpty() && it != "0" }
    }.orEmpty()
}

private fun PreviewDownloadTemplateItem.previewHeight(): Int {
    return 220
}
