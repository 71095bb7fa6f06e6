package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.ApprTimelineFlow
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Helpers that convert loose JSON and other values into typed results, format
// numbers and dates, build thumbnail URLs, and set or read Compose state holders.

internal fun asMap(value: Any?): Map<String, Any?>? {
    // Keys become strings, so a null key becomes "null". Keys that collide after conversion keep
    // the last value.
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
        is String -> {
            val text = value.trim()
            // Text that is not a JSON object, or fails to parse, gives null.
            if (!text.startsWith("{")) return null
            runCatching {
                val json = JSONObject(text)
                json.keys().asSequence().associateWith { json.opt(it) }
            }.getOrNull()
        }
        else -> null
    }
}

private fun asAnyList(value: Any?): List<Any?> {
    // Never returns null. Unparseable input gives an empty list.
    return when (value) {
        is List<*> -> value
        is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
        is String -> {
            val text = value.trim()
            if (!text.startsWith("[")) {
                emptyList()
            } else {
                runCatching {
                    val json = JSONArray(text)
                    (0 until json.length()).map { index -> json.opt(index) }
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, default: String = ""): String {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is String -> value
        // Maps, lists and other objects give the default rather than their toString().
        value is Number || value is Boolean -> value.toString()
        else -> default
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Number -> value.toLong()
        value is Boolean -> if (value) 1L else 0L
        value is String -> {
            val cleanValue = value.trim()
            // A decimal string is cut toward zero: "12.9" gives 12.
            cleanValue.toLongOrNull()
                ?: cleanValue.toDoubleOrNull()?.toLong()
                ?: default
        }
        else -> default
    }
}

/**
 * Values outside the Int range wrap rather than clamp.
 */
private fun asInt(value: Any?, default: Int = 0): Int = asLong(value, default.toLong()).toInt()

private fun asDouble(value: Any?, default: Double = 0.0): Double {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Number -> value.toDouble()
        value is Boolean -> if (value) 1.0 else 0.0
        // Commas are removed first, so text such as "1,234.5" reads as 1234.5.
        value is String -> value.trim().replace(",", "").toDoubleOrNull() ?: default
        else -> default
    }
}

internal fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when {
        value == null || value == JSONObject.NULL -> default
        value is Boolean -> value
        // Fractions are cut first, so 0.5 counts as false.
        value is Number -> value.toInt() != 0
        value is String -> when (value.trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no", "" -> false
            else -> default
        }
        else -> default
    }
}

private fun asStringList(value: Any?): List<String> {
    return asAnyList(value)
        .map { item -> asString(item).trim() }
        .filter { item -> item.isNotBlank() }
}

/**
 * Removes everything except digits and dots, so a minus sign or comma is dropped: " -1,234.5.6 "
 * with scale 2 gives "1234.56". Blank input gives "".
 */
private fun cleanDecimal(value: String, scale: Int): String {
    var text = value.replace(Regex("\\s"), "").replace(Regex("[^\\d.]"), "")
    if (text.isBlank()) return ""
    if (text.startsWith(".")) text = "0$text"

    // Keep only the first decimal point
    val dotIndex = text.indexOf(".")
    if (dotIndex >= 0) {
        val left = text.substring(0, dotIndex + 1)
        val right = text.substring(dotIndex + 1).replace(".", "")
        text = left + right
    }
    // With no dot, leading zeros go ("007" gives "7"), and a value too long for a Long gives "".
    if (dotIndex == -1) return text.toLongOrNull()?.toString().orEmpty()

    val parts = text.split(".")
    // Digits that overflow a Long fall back to "0". A trailing dot with no decimals ("12.") gives
    // just "12".
    val intPart = parts.getOrNull(0)?.toLongOrNull()?.toString() ?: "0"
    return if (scale > 0) {
        val decimal = parts.getOrNull(1).orEmpty().take(scale)
        if (decimal.isBlank()) intPart else "$intPart.$decimal"
    } else {
        intPart
    }
}

private fun normalizeNumberText(value: Double, scale: Int): String {
    // Zero, negative, NaN and infinite values all give "", never "0".
    if (!value.isFinite() || value <= 0.0) return ""
    var text = String.format(Locale.US, "%.${scale}f", value)
    // Strip trailing zeros of the fraction only
    while (text.contains(".") && text.endsWith("0")) {
        text = text.dropLast(1)
    }
    return if (text.endsWith(".")) text.dropLast(1) else text
}

private fun formatAmount(value: Double): String {
    if (!value.isFinite()) return "0"
    // Forces ',' grouping and '.' decimals whatever the device locale: 1234567.891 gives
    // "1,234,567.89".
    return DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(value)
}

private fun currentDate(): String {
    return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
}

private fun currentDateTime(): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
}

private fun thumbUrl(url: String): String {
    val cleanUrl = url.trim()
    // Returns an already-processed URL unchanged, so repeated calls add the parameter only once.
    if (cleanUrl.isBlank() || cleanUrl.contains("x-oss-process=style/suoluetu")) return cleanUrl
    return if (cleanUrl.contains("?")) {
        "$cleanUrl&x-oss-process=style/suoluetu"
    } else {
        "$cleanUrl?x-oss-process=style/suoluetu"
    }
}

private val currentOnAction = { value: State<() -> Unit> -> value.value }
private val currentOnSubmit = { value: State<(String, Map<String, Any?>) -> Unit> -> value.value }
private val setBookInfo = { state: MutableState<SaleBookInfo>, value: SaleBookInfo -> state.value = value }
private val setSaleData = { state: MutableState<SaleData>, value: SaleData -> state.value = value }
private val setSaleList = { state: MutableState<List<SaleData>>, value: List<SaleData> -> state.value = value }
private val setFlowOptions = { state: MutableState<List<SaleFlowOption>>, value: List<SaleFlowOption> ->
    state.value = value
}
private val setApprovalRecords = { state: MutableState<List<SaleApprovalRecord>>, value: List<SaleApprovalRecord> ->
    state.value = value
}
private val setTimelineFlows = { state: MutableState<List<ApprTimelineFlow>>, value: List<ApprTimelineFlow> ->
    state.value = value
}
