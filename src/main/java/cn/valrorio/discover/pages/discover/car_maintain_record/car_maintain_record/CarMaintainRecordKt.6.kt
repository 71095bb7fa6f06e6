package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import cn.valrorio.common.services.CommonDrivingLicenseInfo
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun buildPaymentCallbackId(): String {
    // The random suffix keeps two ids created in the same millisecond from usually matching.
    return "maintain-record-query-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
}

private fun parseProductId(value: String): String {
    val text = value.trim()
    // The literals "0", "null" and "undefined" (any case) count as no product and become an empty
    // string.
    return if (text.isBlank() || text == "0" || text.equals("null", ignoreCase = true) || text.equals("undefined", ignoreCase = true)) "" else text
}

private fun formatPrice(value: Double): String {
    val longValue = value.toLong()
    // Whole values drop the decimal part: 12.0 gives "12元", 12.5 gives "12.5元".
    return if (value == longValue.toDouble()) "${longValue}元" else "${value}元"
}

private fun sameCharRate(left: String, right: String): Double {
    // Compares positions only, so strings of different length score 0.0; "ABCD" against "ABCE"
    // gives 3/4 = 0.75.
    if (left.length != right.length || left.isBlank()) return 0.0
    val same = left.indices.count { left[it] == right[it] }
    return same.toDouble() / left.length
}

private fun recentVinCount(history: List<VinHistoryRow>, vin: String, windowMillis: Long): Int {
    val now = System.currentTimeMillis()
    return history.count {
        // An entry exactly windowMillis old is no longer counted.
        it.vin == vin && now - it.time < windowMillis
    }
}

private fun pushVinHistory(history: List<VinHistoryRow>, vin: String): List<VinHistoryRow> {
    val next = history + VinHistoryRow(vin, System.currentTimeMillis())
    // Keeps only the newest 50 entries.
    return if (next.size > 50) next.takeLast(50) else next
}

private fun parseDateMillis(value: String): Long {
    // Tries the full date-time pattern first and falls back to date-only; text neither pattern
    // accepts yields 0.
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(value)?.time ?: 0L
    }.getOrElse {
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(value)?.time ?: 0L }
            .getOrDefault(0L)
    }
}

private fun CommonDrivingLicenseInfo.toLicenseInfoJson(): String {
    val obj = linkedMapOf<String, Any?>(
        "drivingLicense" to drivingLicense,
        "vin" to vin,
        "licensePlate" to licensePlate,
        "carOwner" to carOwner,
        "engineNumber" to engineNumber,
        "registerDate" to registerDate,
        "issueDate" to issueDate,
        "brandModel" to brandModel,
        "useCharacter" to useCharacter,
        "vehicleType" to vehicleType,
        "address" to address
    )
    rawInfo?.let { obj["info"] = it }
    return JSONObject(obj).toString()
}

private fun Map<String, Any?>.responseCode(): Int {
    // Reads "code" first, then "status", then 0 when neither parses as an integer.
    return get("code").asInt(get("status").asInt())
}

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
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asText(defaultValue: String = ""): String {
    // JSONObject.NULL is treated like a missing value and yields the default.
    return if (this == null || this == JSONObject.NULL) defaultValue else when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT) in listOf("true", "1", "yes")
        else -> defaultValue
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Nested objects and arrays become plain maps and lists, and JSON null becomes Kotlin
        // null.
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList { for (i in 0 until value.length()) add(normalizeJsonValue(value.opt(i))) }
        else -> value
    }
}
