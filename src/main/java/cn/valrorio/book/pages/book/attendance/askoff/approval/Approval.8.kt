package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.R
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

// Approval helpers: loose map and JSON value conversions, text and count helpers,
// and small state accessors for the approval page.

private fun resolveImageUrl(value: Any?): String {
    return when (value) {
        is String -> value.trim()
        else -> {
            val map = value.asMap() ?: return ""
            map.firstString("url", "src", "path", "image").trim()
        }
    }
}

private fun Map<String, Any?>.toAskoffManager(): AskoffManager {
    // A blank "portrait" falls back to the other portrait keys.
    val portrait = firstString("portrait").ifBlank {
        firstString("portraitUrl", "avatar")
    }
    return AskoffManager(
        userId = firstLong("userId", "id"),
        manager = this["manager"].asBoolean(),
        role = firstString("role", "roleName", "bookRole"),
        portrait = portrait,
        name = firstString("name", "nickname", "userName")
    )
}

private fun AskoffInfo.isEmpty(): Boolean =
    id <= 0L &&
        days == 0.0 &&
        status == 0 &&
        startDate.isBlank() &&
        endDate.isBlank() &&
        asker.name.isBlank() &&
        approver.name.isBlank() &&
        reason.isBlank() &&
        createTime.isBlank() &&
        imgList.isEmpty()

private fun AskoffInfo.daysText(): String {
    val wholeDays = floor(days)
    // The tolerance absorbs float noise: 2.0 and 2.00005 both print "2", while 1.5 prints "1.5".
    return if (abs(days - wholeDays) < 0.0001) {
        wholeDays.toLong().toString()
    } else {
        days.toString()
    }
}

private fun AskoffInfo.statusImageRes(): Int =
    when (status) {
        1 -> R.drawable.pass_icon
        2 -> R.drawable.refuse_icon
        else -> R.drawable.approval
    }

/**
 * Other status codes hide the image, even though statusImageRes would fall back to the pending
 * icon for them.
 */
private fun AskoffInfo.shouldShowStatusImage(): Boolean =
    status == 0 || status == 1 || status == 2

private fun String.textOrNone(): String =
    trim().ifBlank { "\u65e0。" }

private fun String.thumbUrl(): String {
    val raw = trim()
    if (raw.isBlank()) return ""
    // Only absolute http(s) URLs get the thumbnail style. Relative paths are returned unchanged.
    return if (raw.startsWith("http://") || raw.startsWith("https://")) {
        "$raw?x-oss-process=style/suoluetu"
    } else {
        raw
    }
}

// Estimates the remark box height: CJK characters count as one unit, others as half,
// with 20 units per wrapped line.
private fun String.approvalRemarksHeightDp(): Int {
    val lineCount = split('\n').sumOf { line ->
        val textLength = line.sumOf { char ->
            if (char.toString().matches(Regex("[\\u4E00-\\u9FA5]"))) 1.0 else 0.5
        }
        // An empty line still takes one row. Otherwise 20 units fill a row, so 30 CJK characters
        // need ceil(30/20) = 2 rows.
        if (textLength == 0.0) 1 else ceil(textLength / 20.0).toInt()
    }
    // Example: five wrapped lines give 5*28 + 4*5 + 50 = 210, returned as 105. Any total under 200
    // is clamped to 100.
    val height = lineCount * 28 + (lineCount - 1) * 5 + 50
    return if (height < 200) 100 else height / 2
}

private fun Map<String, Any?>.responseCode(): Int {
    // "status" is read only when "code" is absent or not numeric. A blank or non-numeric string
    // code falls through the same way.
    return this["code"].asInt(this["status"].asInt(0))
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

private fun Map<String, Any?>.firstString(vararg keys: String): String {
    keys.forEach { key ->
        val value = this[key].asString()
        if (value.isNotBlank()) return value
    }
    return ""
}

// MIN_VALUE / NaN mark a key whose value could not be converted.
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    keys.forEach { key ->
        val value = this[key].asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    keys.forEach { key ->
        val value = this[key].asInt(Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

private fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    keys.forEach { key ->
        val value = this[key].asDouble(Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

private fun Any?.unwrapData(): Any? {
    val map = asMap()
    // A "data" holding JSON null is already normalized to null, so the whole response is returned
    // instead.
    return if (map != null && map["data"] != null) map["data"] else this
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) ->
            key.toString() to normalizeJsonValue(value)
        }
        is JSONObject -> toMap()
        is String -> this.trim().ifEmpty { null }?.let { text ->
            runCatching { JSONObject(text).toMap() }.getOrNull()
        }
        else -> null
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).asMap()
        }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        is Map<*, *> -> listOfNotNull(asMap())
        is JSONObject -> listOf(toMap())
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        normalizeJsonValue(opt(index))
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // Nested JSONObject and JSONArray values become plain Map and List recursively, so callers
        // never see org.json types or JSONObject.NULL.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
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

private fun Any?.asDouble(default: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: default
        is Boolean -> if (this) 1.0 else 0.0
        else -> default
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "是", "开启" -> true
            "0", "false", "否", "关闭" -> false
            else -> default
        }
        else -> default
    }
}

private val State<() -> Unit>.bookApichange: () -> Unit
    get() = value

private var MutableState<AskoffInfo>.info: AskoffInfo
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<AskoffManager>>.managerArray: List<AskoffManager>
    get() = value
    set(value) {
        this.value = value
    }
