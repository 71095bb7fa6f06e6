package cn.valrorio.discover.pages.discover.battery_report.battery_report

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.core.services.configService
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Route prefill, VIP checks, parsing and value conversion helpers for the battery report page.

// Takes driving licence and VIN from the first route source that carries either of them.
private fun applyRoutePrefill(route: Map<String, Any?>): Pair<String, String>? {
    for (candidate in listOf(route["currentItem"], route["info"], route)) {
        var source = candidate.asMap() ?: continue
        // A nested "info" map replaces the candidate, so a "currentItem" that wraps "info" is read
        // from the inner map.
        source["info"].asMap()?.let { source = it }
        val drivingLicense = source["drivingLicense"].asText().trim()
        val vin = normalizeVin(source["vin"].asText().trim())
        // A source with both values blank falls through to the next candidate. Null means no
        // candidate had either value.
        if (drivingLicense.isBlank() && vin.isBlank()) continue
        return drivingLicense to vin
    }
    return null
}

private fun hasVipDiscount(): Boolean {
    try {
        return bookService.getBooks().any { book ->
            val vip = book.vip.asMap()
            // The status inside "vip" wins. book.vipStatus is used only when that status is absent
            // or not text, number or boolean.
            vip?.get("status").asText(book.vipStatus) == "已开通"
        }
    } catch (e: Exception) {
    }
    return false
}

private suspend fun hasShopVipDiscount(): Boolean {
    try {
        return shopService.getShopList().any { shop -> shop.vip?.status == "已开通" }
    } catch (e: Exception) {
    }
    return false
}

private fun readBatterySystemConfig(): BatterySystemConfig {
    val config = configService.getConfig().toCacheObject()
    return BatterySystemConfig(
        config["batteryBuy"].asText("开通"),
        config["batteryDate"].asText(),
        config["batteryTip"].asText()
    )
}

private fun normalizeVin(value: String): String {
    // All whitespace is removed, including inner spaces: "ab 12" becomes "AB12".
    return value.replace(Regex("\\s+"), "").uppercase()
}

private fun buildPaymentCallbackId(): String {
    // The random suffix keeps ids made in the same millisecond from colliding.
    return "battery-report-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
}

// Placeholder values such as "0", "null" or "undefined" count as no product id.
private fun parseProductId(value: String): String {
    val text = value.trim()
    if (text.isNotBlank() && text != "0" && !text.equals("null", true) && !text.equals("undefined", true)) {
        return text
    }
    return ""
}

private fun formatPrice(value: Double): String {
    val whole = value.toLong()
    // For example, 12.0 becomes "12元" and 12.5 becomes "12.5元".
    if (value == whole.toDouble()) {
        return "${whole}元"
    }
    return "${value}元"
}

// Accepts a full timestamp or a plain date; anything else yields 0.
private fun parseDateMillis(value: String): Long {
    return runCatching {
        // The full pattern is tried first because the date-only pattern also parses the leading
        // date of a timestamp and would drop the time. Both patterns parse in the device's default
        // time zone.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(value)?.time ?: 0L
    }.getOrElse {
        runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(value)?.time ?: 0L
        }.getOrDefault(0L)
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins. "status" is used when "code" is absent or not numeric, and 0 when both are.
    return this["code"].asInt(this["status"].asInt())
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> {
            val list = ArrayList<Map<String, Any?>>()
            for (i in 0 until length()) {
                opt(i).asMap()?.let { list.add(it) }
            }
            list
        }
        is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asText(defaultValue: String = ""): String {
    // JSON null, maps and lists all give the default.
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    when (this) {
        is Number -> return toLong()
        is String -> trim().toLongOrNull()?.let { return it }
        is Boolean -> return if (this) 1L else 0L
    }
    return defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    when (this) {
        is Number -> return toInt()
        is String -> trim().toIntOrNull()?.let { return it }
        is Boolean -> return if (this) 1 else 0
    }
    return defaultValue
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    when (this) {
        is Number -> return toDouble()
        is String -> trim().toDoubleOrNull()?.let { return it }
        is Boolean -> return if (this) 1.0 else 0.0
    }
    return defaultValue
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase()
            // Any other string, including "false" or blank, gives false rather than the default.
            text == "true" || text == "1" || text == "yes"
        }
        else -> defaultValue
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

// Converts nested JSON objects and arrays into plain maps and lists; JSON null becomes null.
private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    if (value is JSONObject) return value.toMap()
    if (value is JSONArray) {
        val list = ArrayList<Any?>()
        for (i in 0 until value.length()) {
            list.add(normalizeJsonValue(value.opt(i)))
        }
        return list
    }
    return value
}
