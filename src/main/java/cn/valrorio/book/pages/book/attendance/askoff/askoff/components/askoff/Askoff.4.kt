package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import android.net.Uri
import cn.valrorio.common.utils.Uni
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins when it parses as an Int; otherwise "status" is used, and 0 when neither parses.
    return this["code"].asInt(default = this["status"].asInt())
}

private fun Map<String, Any?>.responseData(): Map<String, Any?>? {
    return this["data"].asMap()
}

private fun Map<String, Any?>.messageText(default: String): String {
    return firstString("msg", "message", "errMsg").ifBlank { default }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) ->
            key.toString() to value.normalizeJsonValue()
        }
        is JSONObject -> toMap()
        is String -> trim()
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONObject(it).toMap() }.getOrNull() }
        else -> null
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            optJSONObject(index)?.toMap() ?: opt(index).asMap()
        }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        is Map<*, *> -> listOfNotNull(asMap())
        is JSONObject -> listOf(toMap())
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        opt(key).normalizeJsonValue()
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).normalizeJsonValue() }
}

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes a plain null, so callers test only for null.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun Map<String, Any?>.firstString(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key ->
        this[key].asString().takeIf { it.isNotBlank() }
    }.orEmpty()
}

private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    // Long.MIN_VALUE marks a missing or unparsable value, so the next key is tried.
    return keys.firstNotNullOfOrNull { key ->
        this[key].asLong(default = Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
    } ?: 0L
}

private fun Map<String, Any?>.toAskoffManager(): AskoffManager {
    return AskoffManager(
        userId = firstLong("userId", "id"),
        manager = this["manager"].asBoolean(),
        role = firstString("role", "roleName", "bookRole"),
        portrait = firstString("portrait").ifBlank { firstString("portraitUrl", "avatar") },
        name = firstString("name", "nickname", "userName")
    )
}

private fun daysInMonth(year: Int, month: Int): Int {
    return when (month) {
        // Gregorian leap rule (&& binds tighter than ||): 2024 and 2000 give 29, 1900 gives 28.
        2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
}

private fun Int.pad2(): String {
    return if (this < 10) "0$this" else toString()
}

private fun String.pad2Text(): String {
    // "7" becomes "07"; non-numeric text is returned unchanged.
    return toIntOrNull()?.pad2() ?: this
}

private fun String.resolveImageSizeBytes(): Long {
    val path = trim()
    if (path.isBlank()) return 0L
    return try {
        // Content URIs are sized through the resolver's "_size" column; with no current activity
        // the result is 0.
        if (path.startsWith("content://")) {
            val activity = Uni.currentActivity
            val contentResolver = activity?.contentResolver
            val contentUri = Uri.parse(path)
            val cursor = contentResolver?.query(
                contentUri,
                arrayOf("_size"),
                null,
                null,
                null
            )
            cursor?.use {
                val index = it.getColumnIndex("_size")
                // No row or no "_size" column gives 0 instead of throwing.
                if (index >= 0 && it.moveToFirst()) it.getLong(index) else 0L
            } ?: 0L
        } else {
            val filePath = when {
                path.startsWith("file://") -> Uri.parse(path).path.orEmpty()
                else -> path
            }
            // A missing path or a directory counts as 0 bytes.
            File(filePath).takeIf { it.exists() && it.isFile }?.length() ?: 0L
        }
    } catch (e: Exception) {
        // Any failure reads as size 0, so 0 means empty or unknown.
        0L
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "0", "false", "关闭", "否" -> false
            "1", "true", "开启", "是" -> true
            else -> default
        }
        else -> default
    }
}
