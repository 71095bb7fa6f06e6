/*
 * Wraps Uni image picking as a suspend call behind a lazily created singleton, whose permission
 * and activity-result hooks claim nothing. Private helpers turn JSONObject, JSONArray and JSON
 * strings into plain maps and lists, and coerce loose values to strings or ints.
 */
package cn.valrorio.common.services

import android.content.Context
import cn.valrorio.common.utils.Uni
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shares the single instance that getInstance creates.
 */
val ocrService: OcrService = OcrService.getInstance()

/**
 * 证件识别服务：选图/拍照后交给识别接口。
 */
class OcrService private constructor() {

    /**
     * 拍照（onlyTake）或从相册选一张图，返回路径；未选图时为空串。
     */
    suspend fun pickImage(onlyTake: Boolean = false): String = suspendCancellableCoroutine { continuation ->
        Uni.chooseImage(
            count = 1,
            sourceType = if (onlyTake) listOf("camera") else listOf("album", "camera"),
            onFail = { if (continuation.isActive) continuation.resume("") },
        ) { paths ->
            if (continuation.isActive) continuation.resume(paths.firstOrNull().orEmpty())
        }
    }

    fun init(context: Context) {}

    // 选图/拍照的权限与结果由 Uni 处理，识别服务不占请求码。
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean = false

    // Always false, so no activity result is claimed here.
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean = false

    companion object {
        @Volatile
        private var instance: OcrService? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the inner check stops a second instance from being created.
         */
        fun getInstance(): OcrService {
            return instance ?: synchronized(this) {
                instance ?: OcrService().also { instance = it }
            }
        }
    }
}

/**
 * Flattens the params into userId, front and back keys.
 */
private fun IdCardRecognizeParams.toMap(): Map<String, Any?> = mapOf(
    "userId" to userId,
    "front" to front,
    "back" to back,
)

// Uses "code" if present, otherwise falls back to "status".
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

// Accepts a nested map, a JSONObject or a JSON object string.
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = when (val value = this[key]) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject -> value.toMap()
    is String -> value.toJsonMapOrNull()
    else -> null
}

/**
 * Copies each key, turning nested objects into maps, arrays into lists and JSONObject.NULL into
 * null.
 */
private fun JSONObject.toMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
    val iter = keys()
    while (iter.hasNext()) {
        val key = iter.next()
        put(key, normalizeJsonValue(opt(key)))
    }
}

/**
 * Only brace-wrapped text is parsed; for example, "[1]" gives null, and so does malformed JSON.
 */
private fun String.toJsonMapOrNull(): Map<String, Any?>? {
    val text = trim()
    if (!(text.startsWith("{") && text.endsWith("}"))) return null
    return runCatching { JSONObject(text).toMap() }.getOrNull()
}

private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

/**
 * Strings are trimmed, and numbers and booleans are turned into text; null and any other type give
 * an empty string.
 */
private fun Any?.asString(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> trim()
    is Number, is Boolean -> toString()
    else -> ""
}

/**
 * Numbers are truncated, so 3.9 gives 3; strings are not trimmed, so " 7" falls back to
 * defaultValue.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Returns the first non-blank argument, trimmed; for example, (" ", " a ") gives "a", and
 * all-blank input gives an empty string.
 */
internal fun pickFirstText(vararg values: String): String = values
    .firstOrNull { it.trim().isNotEmpty() }
    ?.trim()
    .orEmpty()

/**
 * Works like pickFirstText but gives null instead of an empty string.
 */
internal fun pickOptionalText(vararg values: String): String? = pickFirstText(*values).takeIf { it.isNotEmpty() }
