package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt

private val logger = Logger("ShopPosterPreview")

// Asks the backend for the shop's share QR code; returns "" on any failure.
private suspend fun requestPosterQrCode(userId: Long, storeId: Long, lang: String): String {
    // Non-positive ids return "" without any network call.
    if (userId <= 0L || storeId <= 0L) {
        return ""
    }
    try {
        val response = getHttpManager().post(
            "other/get/shareCode",
            mapOf(
                "userId" to userId,
                "name" to "\u5fae\u5e97",
                "type" to "\u5fae\u5e97",
                "typeId" to storeId,
                "shareType" to "\u6d77\u62a5",
                "shareData" to 0,
                "fuzzyPriceType" to 0,
                "lang" to lang,
            ),
        )
        if (response.responseCode() != 200) {
            return ""
        }
        // A missing data map or qrcode1 field yields "".
        return response["data"].asMap()?.get("qrcode1").asString().trim()
    } catch (e: Exception) {
        logger.error("[ShopPosterPreview] getQr failed", e.message ?: "")
        return ""
    }
}

// Copies the poster CSS tree and swaps the old QR image source for the new one.
private fun rebuildCssDataWithQr(source: JSONObject, oldQr: String, newQr: String): JSONObject {
    // Round-tripping through a string makes a deep copy, so replacing the QR source never changes
    // the caller's tree. If the copy cannot be parsed, the result is an empty object.
    val copy = runCatching { JSONObject(source.toString()) }.getOrDefault(JSONObject())
    // A blank oldQr would match every image node whose src is missing, because asString turns a
    // missing src into "". So nothing is replaced unless both values are set.
    if (oldQr.isNotBlank() && newQr.isNotBlank()) {
        replaceQrInNode(copy, oldQr, newQr)
    }
    return copy
}

private fun replaceQrInNode(node: JSONObject, oldQr: String, newQr: String) {
    // Only image nodes whose trimmed src equals oldQr exactly are rewritten. The search then goes
    // on into child views, so every match is replaced.
    if (node.optValue("type").asString() == "image" && node.optValue("src").asString() == oldQr) {
        node.put("src", newQr)
    }
    val views = node.optValue("views").asJsonArray()
    if (views != null) {
        for (i in 0 until views.length()) {
            val child = views.opt(i).asJsonObject()
            if (child != null) {
                replaceQrInNode(child, oldQr, newQr)
            }
        }
    }
}

// Loads a bitmap from an http(s) URL or a local file path.
private fun decodeBitmap(source: String): Bitmap? {
    val path = source.trim()
    if (path.isBlank()) {
        return null
    }
    return runCatching {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            val connection = URL(path).openConnection()
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            // use closes the stream. Any exception, including a timeout, becomes null through
            // runCatching.
            connection.getInputStream().use { BitmapFactory.decodeStream(it) }
        } else {
            BitmapFactory.decodeFile(path)
        }
    }.getOrNull()
}

// Fits an image of the given size inside the target, keeping its aspect ratio and centering it.
private fun containRect(width: Int, height: Int, target: RectF): RectF {
    // For degenerate sizes the same target instance is returned, not a copy.
    if (width <= 0 || height <= 0 || target.width() <= 0f || target.height() <= 0f) {
        return target
    }
    val aspect = width.toFloat() / height
    // For a 200x100 image in a 100x100 target, the aspect is 2. The fitted height is 50 and the
    // top offset is 25, giving a 100x50 box centered vertically.
    if (aspect > target.width() / target.height()) {
        val fittedHeight = target.width() / aspect
        val top = target.top + (target.height() - fittedHeight) / 2f
        return RectF(target.left, top, target.right, fittedHeight + top)
    }
    val fittedWidth = target.height() * aspect
    val left = target.left + (target.width() - fittedWidth) / 2f
    return RectF(left, target.top, fittedWidth + left, target.bottom)
}

// Centered source rectangle that crops an image of the given size to the target aspect ratio.
private fun centerCropRect(width: Int, height: Int, targetAspect: Float): Rect {
    if (width <= 0 || height <= 0) {
        return Rect(0, 0, 0, 0)
    }
    val w = width.toFloat()
    val h = height.toFloat()
    // For a 400x200 image with targetAspect 1, cropWidth is 200 and left is 100. That gives
    // Rect(100, 0, 300, 200).
    if (w / h > targetAspect) {
        // Setting the minimum to 1 keeps the crop from collapsing to zero width when targetAspect
        // is very small.
        val cropWidth = (h * targetAspect).roundToInt().coerceAtLeast(1)
        val left = ((width - cropWidth) / 2).coerceAtLeast(0)
        return Rect(left, 0, (cropWidth + left).coerceAtMost(width), height)
    }
    val cropHeight = (w / targetAspect).roundToInt().coerceAtLeast(1)
    val top = ((height - cropHeight) / 2).coerceAtLeast(0)
    return Rect(0, top, width, (cropHeight + top).coerceAtMost(height))
}

private fun extractFirstImageUrl(data: JSONObject?): String {
    if (data == null) {
        return ""
    }
    // The node's own fields win over its children, and are checked in this key order. Children are
    // searched depth-first, and the first non-blank URL is returned.
    val direct = firstNonEmpty(
        data.optValue("src").asString(),
        data.optValue("url").asString(),
        data.optValue("img").asString(),
        data.optValue("backgroundImage").asString(),
    )
    if (direct.isNotBlank()) {
        return direct
    }
    val views = data.optValue("views").asJsonArray()
    if (views != null) {
        for (i in 0 until views.length()) {
            val url = extractFirstImageUrl(views.opt(i).asJsonObject())
            if (url.isNotBlank()) {
                return url
            }
        }
    }
    return ""
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        var value = opt(key)
        // JSON null becomes Kotlin null, and the LinkedHashMap keeps the object's key iteration
        // order.
        if (value == JSONObject.NULL) {
            value = null
        }
        map[key] = value
    }
    return map
}

private fun JSONObject.optValue(key: String): Any? {
    if (!has(key)) {
        return null
    }
    val value = opt(key)
    if (value == JSONObject.NULL) {
        return null
    }
    return value
}

@Throws(JSONException::class)
private fun Map<String, Any?>.asJsonObject(): JSONObject {
    val json = JSONObject()
    for ((key, value) in this) {
        // Null is written as JSONObject.NULL because put with null would remove the key instead of
        // keeping it.
        json.put(key, value ?: JSONObject.NULL)
    }
    return json
}

private fun Any?.asJsonObject(): JSONObject? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONObject -> this
        is Map<*, *> -> JSONObject(this)
        is String -> {
            // Only text starting with "{" is parsed. Anything else returns null without throwing.
            val text = trim()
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
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONArray -> this
        is List<*> -> JSONArray(this)
        is String -> {
            val text = trim()
            if (!text.startsWith("[")) {
                null
            } else {
                runCatching { JSONArray(text) }.getOrNull()
            }
        }
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is String -> trim()
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Int -> this
        is Number -> toInt()
        is String -> toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            // Any other text is false, not defaultValue.
            val text = trim().lowercase(Locale.ROOT)
            text == "1" || text == "true" || text == "yes"
        }
        else -> defaultValue
    }
}

private fun firstNonEmpty(vararg values: String): String {
    return values.firstOrNull { it.trim().isNotEmpty() }?.trim() ?: ""
}

// Reads "code", falling back to "status".
private fun Map<String, Any?>.responseCode(): Int {
    // If code is missing or not numeric, status is used, and then 0. A response with neither field
    // fails the check against 200.
    return get("code").asInt(get("status").asInt())
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is Map<*, *> -> this as? Map<String, Any?>
        is JSONObject -> toMapValue()
        else -> null
    }
}
