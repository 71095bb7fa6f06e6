package cn.valrorio.book.pages.book.attendance.location.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

private fun parseAddressList(value: Any?): List<AttendanceAddressItem> =
    asMapList(value).map {
        val location: Map<String, Any?> = asMap(it["location"]) ?: emptyMap()
        AttendanceAddressItem(
            location = location.toMap(),
            around = firstInt(it, "around").takeIf { around -> around > 0 } ?: 100
        )
    }

private fun toLocationList(rows: List<Map<String, Any?>>, latitude: Double, longitude: Double): List<LocationListItem> =
    rows.map {
        val title = firstString(it, "title", "name")
        val address = firstString(it, "address")
        val rowLatitude = firstDouble(it, "latitude", "lat")
        val rowLongitude = firstDouble(it, "longitude", "lng")
        val raw = it.toMutableMap().apply {
            this["title"] = title
            this["address"] = address
            this["latitude"] = rowLatitude
            this["longitude"] = rowLongitude
            // An existing non-zero "lat" or "lng" is kept; only a missing, unreadable or zero one
            // is filled from the resolved coordinate.
            if (firstDouble(this, "lat") == 0.0) this["lat"] = rowLatitude
            if (firstDouble(this, "lng") == 0.0) this["lng"] = rowLongitude
        }
        LocationListItem(
            title,
            address,
            rowLongitude,
            rowLatitude,
            calcDistanceKm(latitude, longitude, rowLatitude, rowLongitude),
            false,
            raw
        )
    }.sortedBy {
        // Rows without coordinates get distance 0, so they sort ahead of every real match.
        it.distance
    }

private fun toMap(item: AttendanceAddressItem): Map<String, Any?> = mapOf(
    "location" to item.location.toMap(),
    "around" to item.around
)

private fun distanceText(item: LocationListItem): String = "${asDisplayText(item.distance)}km | ${item.address}"

private fun asDisplayText(value: Double): String {
    // Rounds to four decimals, then drops trailing zeros, e.g. 1.23456 gives "1.2346" and 2.0
    // gives "2".
    val rounded = kotlin.math.round(value * 10000.0) / 10000.0
    return rounded.toString().trimEnd('0').trimEnd('.')
}

// Haversine distance in kilometres, rounded to four decimals; 0 when any coordinate is unset.
private fun calcDistanceKm(latitude: Double, longitude: Double, latitude2: Double, longitude2: Double): Double {
    if (latitude == 0.0 || longitude == 0.0 || latitude2 == 0.0 || longitude2 == 0.0) return 0.0
    // The radius is in metres; dividing by 1000 below yields kilometres.
    val earthRadius = 6371000.0
    fun toRad(value: Double): Double = value * Math.PI / 180.0
    val latDiff = toRad(latitude2 - latitude)
    val lngDiff = toRad(longitude2 - longitude)
    val a = sin(latDiff / 2.0) * sin(latDiff / 2.0) +
        cos(toRad(latitude)) * cos(toRad(latitude2)) *
        sin(lngDiff / 2.0) * sin(lngDiff / 2.0)
    // c is the central angle in radians between the two points.
    val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    val result = earthRadius * c / 1000.0
    return kotlin.math.round(result * 10000.0) / 10000.0
}

/**
 * "code" wins; "status" is read only when "code" is missing or unreadable, then 0.
 */
private fun responseCode(data: Map<String, Any?>): Int = asInt(data["code"], asInt(data["status"], 0))

private fun responseMsg(data: Map<String, Any?>, fallback: String): String =
    firstString(data, "msg", "message", "errMsg").ifBlank { fallback }

private fun unwrapData(value: Any?): Any? {
    val map = asMap(value)
    // A present but null "data" key returns the whole value unwrapped.
    return if (map?.get("data") != null) map["data"] else value
}

/**
 * Blank strings count as missing, so a later key can supply the value.
 */
private fun firstString(map: Map<String, Any?>, vararg keys: String): String =
    keys.firstNotNullOfOrNull { key ->
        asString(map[key]).takeIf { value -> value.isNotBlank() }
    } ?: ""

// Long.MIN_VALUE marks a missing or unreadable value so the next key is tried.
private fun firstLong(map: Map<String, Any?>, vararg keys: String): Long =
    keys.firstNotNullOfOrNull { key ->
        asLong(map[key], Long.MIN_VALUE).takeIf { value -> value != Long.MIN_VALUE }
    } ?: 0L

private fun firstInt(map: Map<String, Any?>, vararg keys: String): Int =
    keys.firstNotNullOfOrNull { key ->
        asInt(map[key], Int.MIN_VALUE).takeIf { value -> value != Int.MIN_VALUE }
    } ?: 0

/**
 * NaN marks a missing or unparseable value, so the next key is tried.
 */
private fun firstDouble(map: Map<String, Any?>, vararg keys: String): Double =
    keys.firstNotNullOfOrNull { key ->
        asDouble(map[key], Double.NaN).takeIf { value -> !value.isNaN() }
    } ?: 0.0

private fun asMap(value: Any?): Map<String, Any?>? {
    when (value) {
        is Map<*, *> -> return value.entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> return value.toMapValue()
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) return null
            return runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
    }
    return null
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    when (value) {
        is List<*> -> return value.mapNotNull { asMap(it) }
        is JSONArray -> return List(value.length()) { index -> asMap(value.opt(index)) }.filterNotNull()
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) return emptyList()
            return runCatching {
                // A JSON object string is read through its "list" field rather than as a single
                // row.
                if (text.startsWith("[")) asMapList(JSONArray(text)) else asMapList(JSONObject(text).toMapValue()["list"])
            }.getOrDefault(emptyList())
        }
    }
    return emptyList()
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the keys in the order the JSON object yields them.
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = List(length()) { index ->
    normalizeJsonValue(opt(index))
}

private fun normalizeJsonValue(value: Any?): Any? {
    // JSONObject.NULL becomes a Kotlin null, so callers never see the sentinel.
    if (value == null || value == JSONObject.NULL) return null
    if (value is JSONObject) return value.toMapValue()
    if (value is JSONArray) return value.toListValue()
    return value
}

private fun asString(value: Any?, default: String = ""): String {
    when (value) {
        null -> return default
        is String -> return value
        is Number, is Boolean -> return value.toString()
    }
    return default
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    when (value) {
        is Number -> return value.toLong()
        is String -> return value.toLongOrNull() ?: default
        is Boolean -> return if (value) 1L else 0L
    }
    return default
}

private fun asInt(value: Any?, default: Int = 0): Int {
    when (value) {
        is Number -> return value.toInt()
        is String -> return value.toIntOrNull() ?: default
        is Boolean -> return if (value) 1 else 0
    }
    return default
}

private fun asDouble(value: Any?, default: Double = 0.0): Double {
    when (value) {
        is Number -> return value.toDouble()
        is String -> return value.toDoubleOrNull() ?: default
        is Boolean -> return if (value) 1.0 else 0.0
    }
    return default
}

/**
 * Zero counts as unset, so the fallback is used.
 */
private fun firstNonZeroDouble(primary: Double, fallback: Double): Double =
    if (primary == 0.0) fallback else primary
