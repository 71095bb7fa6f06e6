package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This part of the file holds the car share helpers: loading custom background URLs,
// normalising loose response values into maps, lists and prices, and formatting
// poster and download labels. It uses these members declared in other parts
// (asInt, asLong and asBoolean give defaultValue a default):
// val DEFAULT_VIDEO_AUDIO_POINTS: List<Int>
// private val shareCarLogger: Logger
// private fun Any?.asInt(defaultValue: Int): Int
// private fun Any?.asLong(defaultValue: Long): Long
// private fun Any?.asBoolean(defaultValue: Boolean): Boolean
// private fun Map<String, Any?>.responseCode(): Int

private fun Any?.extractVideoCustomBgUrls(carSbId: Long): List<String> {
    val bgList = when (this) {
        is List<*> -> this
        is JSONArray -> asList()
        else -> {
            val obj = asMap()["list"]
            when (obj) {
                is List<*> -> obj
                is JSONArray -> obj.asList()
                else -> emptyList<Any>()
            }
        }
    }
    if (bgList.isEmpty()) return emptyList()

    val urls = mutableListOf<String>()
    bgList.forEach { item ->
        val map = item.asMap()
        val url = map["bgUrl"].asString().trim().ifBlank { map["bg"].asString().trim() }
        if (url.isBlank()) return@forEach
        val type = map["type"].asInt()
        val sbId = map["sbId"].asLong()
        // Shared backgrounds (type 0) apply to every car; others only to the matching car.
        if (type == 0 || (type != 0 && sbId == carSbId)) {
            // Duplicates are skipped, keeping first-seen order.
            if (url !in urls) urls.add(url)
        }
    }
    return urls
}

private suspend fun requestVideoCustomBgUrls(carSbId: Long): List<String> {
    // A non-positive account id falls back to the runtime id; if both are non-positive, no request
    // is made.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    if (userId <= 0L) return emptyList()
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post("stores/get/customBg", mapOf("userId" to userId))
        }
        // A non-200 code or a thrown error yields no backgrounds rather than failing the caller.
        if (response.responseCode() != 200) emptyList() else response["data"].extractVideoCustomBgUrls(carSbId)
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] load video custom bg failed", e.message)
        emptyList()
    }
}

private fun Any?.asShowLangBoolean(): Boolean {
    val map = asMap()
    return if (map.isNotEmpty()) {
        // Precedence is showLang, then langConditionShow, then ifShowLang; each later key is only
        // the fallback default for the earlier one.
        map["showLang"].asBoolean(map["langConditionShow"].asBoolean(map["ifShowLang"].asBoolean()))
    } else {
        asBoolean()
    }
}

/**
 * Each call moves to the next step in the cycle: no prefix, then the first prefix, then the
 * second, then none again. The fold strips stacked prefixes, so at most one remains.
 */
private fun String.switchCarPrefix(): String {
    val prefixes = listOf("【新到精品车】", "【优选好车】")
    val core = prefixes.fold(this) { acc, prefix -> acc.removePrefix(prefix) }
    return when {
        startsWith(prefixes[0]) -> prefixes[1] + core
        startsWith(prefixes[1]) -> core
        else -> prefixes[0] + core
    }
}

/**
 * Blank or "0" input is returned as it is. With fuzzy 1, "12.5" becomes "12.x" and "12" becomes
 * "12.x". With fuzzy 2, "125" becomes "12x" and "12.5" becomes "1x.5". Fuzzy 0 and 4 leave the
 * price unchanged, and any other value gives "-1".
 */
private fun String.fuzzyShareCarPrice(fuzzy: Int): String {
    val raw = trim()
    if (raw.isBlank() || raw == "0") return raw
    return when (fuzzy) {
        0, 4 -> raw
        1 -> if (!raw.contains(".")) raw + ".x" else {
            val parts = raw.split(".")
            parts.firstOrNull().orEmpty() + "." + parts.getOrElse(1) { "" }.map { "x" }.joinToString("")
        }
        2 -> if (!raw.contains(".")) raw.dropLast(1) + "x" else {
            val parts = raw.split(".")
            parts.firstOrNull().orEmpty().dropLast(1) + "x." + parts.getOrElse(1) { "" }
        }
        else -> "-1"
    }
}

private fun String.switchPdfPrefix(): String =
    if (startsWith("【新到】")) removePrefix("【新到】") else "【新到】$this"

private fun String.downloadActionText(): String = when (this) {
    "pricetag" -> "下载价签"
    "poster" -> "下载拼图"
    "video" -> "下载视频"
    else -> "下载"
}

private fun JSONObject.putRouteValue(key: String, value: Any?) {
    // Null is stored as JSONObject.NULL because putting null removes the key in org.json.
    put(key, value ?: JSONObject.NULL)
}

private fun Any?.asMap(): Map<String, Any?> = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
    is String -> runCatching { JSONObject(this).asMap() }.getOrDefault(emptyMap())
    else -> emptyMap()
}

private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> (0 until length()).mapTo(mutableListOf()) { index -> opt(index) }
    is String -> {
        val text = trim()
        if (text.startsWith("[")) runCatching { JSONArray(text).asList() }.getOrDefault(emptyList()) else emptyList()
    }
    else -> emptyList()
}

private fun Any?.asPricetagCustomTemplates(): List<PosterPresetTemplate> =
    asList().mapIndexedNotNull { index, item ->
        if (item is PosterPresetTemplate) item else item.asPricetagCustomTemplate(index)
    }

private fun Any?.asPricetagCustomTemplate(index: Int): PosterPresetTemplate? {
    val raw = asMap()
    if (raw.isEmpty()) return null
    val app = raw["app"].asMap()
    if (app.isEmpty()) return null
    val appPoster = app["poster"].asMap()
    // Views under app.poster win over views on app itself. With neither, the template is dropped,
    // but later items keep their raw index.
    val poster = when {
        appPoster["views"].asList().isNotEmpty() -> appPoster
        app["views"].asList().isNotEmpty() -> app
        else -> return null
    }
    val appSize = app["size"].asMap()
    val posterCss = poster["css"].asMap()
    // Sizes accept numbers or strings like "375rpx" (375) and "12.7px" (12). App size wins over
    // poster css, else 220 by 440.
    val width = appSize["width"].asPricetagCssDimension().takeIf { it > 0 }
        ?: posterCss["width"].asPricetagCssDimension().takeIf { it > 0 }
        ?: 220
    val height = appSize["height"].asPricetagCssDimension().takeIf { it > 0 }
        ?: posterCss["height"].asPricetagCssDimension().takeIf { it > 0 }
        ?: 440
    // The chosen node is stored as poster, so the views are always found there. putIfAbsent keeps
    // any values already supplied.
    val normalizedApp = app.toMutableMap().apply {
        put("poster", poster)
        putIfAbsent("name", "自定义模板 ${index + 1}")
        putIfAbsent("img", "")
        putIfAbsent("fuzzyIndex", 0)
        putIfAbsent("fuzzyQr", "")
    }
    return PosterPresetTemplate(
        "custom",
        index,
        width,
        height,
        PosterPresetTemplateData(
            PosterTemplateSize(width, height),
            normalizedApp
        ),
        false,
        false,
        false,
        false
    )
}

private fun Any?.asPricetagCssDimension(): Int = when (this) {
    is Number -> toInt()
    is String -> trim().removeSuffix("rpx").removeSuffix("px").toDoubleOrNull()?.toInt() ?: 0
    else -> 0
}

private fun Any?.asVideoAudioPoints(): List<Int> {
    val points = asList()
        .mapNotNull { item ->
            when (item) {
                is Number -> item.toInt()
                is String -> item.toIntOrNull()
                else -> null
            }
        }
        .filter { it > 0 }
    // Only positive points are kept; if none remain, the defaults are used.
    return points.ifEmpty { DEFAULT_VIDEO_AUDIO_POINTS }
}

private fun Any?.asString(default: String = ""): String = when (this) {
    null, JSONObject.NULL -> default
    is String -> ifBlank { default }
    is Number -> toString()
    is Boolean -> if (this) "true" else "false"
    else -> toString().ifBlank { default }
}
