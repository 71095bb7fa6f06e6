package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Composable
private fun PrizeLikeTips() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp)
    ) {
        Text(
            text = "\u6e29\u99a8\u63d0\u793a\uff1a\u5206\u4eab\u7ed9\u53c2\u4e0e\u6d3b\u52a8\u7684\u62bd\u5956\u4eba\uff0c\u62bd\u5956\u4eba\u6253\u5f00\u62bd\u5956\u94fe\u63a5\u767b\u5f55\u624b\u673a\u53f7\u5373\u53ef\u62bd\u5956\u3002",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(18f).sp
        )
    }
}

@Composable
private fun PrizeLikeDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 15.dp),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

@Composable
private fun PrizeLikeSpacer(height: Int) {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

internal fun defaultPrizeLikeSettingList(): List<PrizeLikeSettingItem> {
    return listOf(
        PrizeLikeSettingItem("\u5956\u54c1\u4e00", "\u8c22\u8c22\u53c2\u4e0e", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e8c", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e09", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u56db", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e94", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u516d", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e03", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u516b", "", "12.5")
    )
}

internal fun isAfterDateTime(left: String, right: String): Boolean {
    // If either side can't be parsed, the result is false, not "earlier".
    val leftTime = parseDateTime(left)?.time ?: return false
    val rightTime = parseDateTime(right)?.time ?: return false
    return leftTime > rightTime
}

// Accepts "/" or "-" as date separator and tries the most precise pattern first.
private fun parseDateTime(value: String): Date? {
    val normalized = value.trim().replace("/", "-")
    if (normalized.isEmpty()) {
        return null
    }
    // The most precise pattern must come first. parse(String) may stop before the end of the text,
    // so "yyyy-MM-dd" alone would accept a full timestamp and drop its time part.
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
        try {
            val format = SimpleDateFormat(pattern, Locale.getDefault())
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them over.
            format.isLenient = false
            return format.parse(normalized)
        } catch (e: Exception) {
        }
    }
    return null
}

internal fun Map<String, Any?>.responseCode(): Int {
    // "status" is read only when "code" is absent or not numeric. If both are missing, the result
    // is 0.
    return get("code").asInt(get("status").asInt())
}

// Unwraps nested "data" fields, at most four levels deep.
internal fun Any?.extractDataNode(): Any? {
    var current = this
    // Each level may be a JSON string, which is parsed on the way down. If there is no "data" key,
    // the input comes back unchanged.
    for (i in 0 until 4) {
        val map = current.parseJsonValue().asMap()
        if (map == null || !map.containsKey("data")) {
            break
        }
        // A null or JSONObject.NULL value stops the next round, because asMap returns null for it.
        current = map["data"]
    }
    return current
}

// Turns a JSON object or array string into JSONObject / JSONArray; anything else is returned unchanged.
internal fun Any?.parseJsonValue(): Any? {
    if (this is String) {
        val text = trim()
        if (text.isEmpty()) {
            return this
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            return try {
                if (text.startsWith("{")) {
                    JSONObject(text)
                } else {
                    JSONArray(text)
                }
            } catch (e: Exception) {
                // Malformed JSON returns the original string rather than throwing.
                this
            }
        }
    }
    return this
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? {
    val value = parseJsonValue()
    if (value is Map<*, *>) {
        // The cast is unchecked, so non-String keys are not detected here.
        return value as Map<String, Any?>
    }
    if (value is JSONObject) {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt keeps JSONObject.NULL as the value rather than Kotlin null.
            map[key] = value.opt(key)
        }
        return map
    }
    return null
}

internal fun Any?.asValueList(): List<Any?> {
    val value = parseJsonValue()
    if (value is List<*>) {
        return value
    }
    if (value is JSONArray) {
        return (0 until value.length()).map { value.opt(it) }
    }
    return emptyList()
}

internal fun Any?.asString(defaultValue: String = ""): String {
    // JSONObject.NULL counts as missing. Maps, lists and other types also fall back to the
    // default.
    if (this != null && this != JSONObject.NULL) {
        if (this is String) {
            return this
        }
        if (this is Number) {
            return toString()
        }
        if (this is Boolean) {
            return if (this) "true" else "false"
        }
    }
    return defaultValue
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Int -> toLong()
        is Long -> this
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> toDoubleOrNull()?.toLong() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Int -> toDouble()
        is Long -> toDouble()
        is Double -> this
        is Float -> toDouble()
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y", "\u662f" -> true
            "0", "false", "no", "n", "\u5426" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

// Returns the first non-empty text among the given keys.
internal fun Map<String, Any?>.readTextByKeys(keys: List<String>, defaultValue: String = ""): String {
    for (key in keys) {
        // Null and non-scalar values read as empty, so the next key is tried.
        val text = get(key).asString()
        if (text.isNotEmpty()) {
            return text
        }
    }
    return defaultValue
}

// Formats with two decimals and drops trailing zeros and a dangling point.
internal fun Double.formatClean(): String {
    // Locale.US keeps "." as the decimal point so the trims work. Zeros go first, then the point,
    // so 12.50 gives "12.5" and 3.00 gives "3". Since "%.2f" always prints a point, whole numbers
    // never lose their own zeros.
    val text = String.format(Locale.US, "%.2f", this).trimEnd('0').trimEnd('.')
    return text.ifBlank { "0" }
}

@Throws(JSONException::class)
internal fun List<PrizeLikeSettingItem>.toJsonString(): String {
    val array = JSONArray()
    for (item in this) {
        array.put(
            JSONObject()
                .put("attributeName", item.attributeName)
                .put("attributeValue", item.attributeValue)
                .put("attributeRate", item.attributeRate)
        )
    }
    return array.toString()
}
