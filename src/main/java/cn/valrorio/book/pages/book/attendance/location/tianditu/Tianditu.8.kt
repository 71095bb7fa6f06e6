package cn.valrorio.book.pages.book.attendance.location.tianditu

import cn.valrorio.common.services.LocationInfo
import org.json.JSONArray
import org.json.JSONObject

private fun parseAddressList(data: Any?): List<TiandituAttendanceAddressItem> {
    return asMapList(data).map { item ->
        TiandituAttendanceAddressItem(
            asMap(item["location"]).orEmpty().toMap(),
            firstInt(item, "around").takeIf { it > 0 } ?: 200,
        )
    }
}

private fun LocationInfo.toTiandituMapLocationInfo(): TiandituMapLocationInfo {
    return TiandituMapLocationInfo(
        province,
        city,
        address,
        address,
        longitude,
        latitude,
        tianditu,
    )
}

private fun Map<String, Any?>.toTiandituMapLocationInfo(): TiandituMapLocationInfo {
    val adInfo = asMap(this["ad_info"])
    // The nested shape takes province and city from "ad_info", and takes coordinates from the
    // inner "location" before the top-level keys.
    if (adInfo != null && adInfo.isNotEmpty()) {
        val location = asMap(this["location"]).orEmpty()
        val tianditu = asMap(this["tianditu"]).orEmpty()
        return TiandituMapLocationInfo(
            firstString(adInfo, "province"),
            firstString(adInfo, "city"),
            firstString(this, "title"),
            firstString(this, "address"),
            firstNonZeroDouble(firstDouble(location, "lng", "longitude"), firstDouble(this, "longitude", "lng")),
            firstNonZeroDouble(firstDouble(location, "lat", "latitude"), firstDouble(this, "latitude", "lat")),
            tianditu,
        )
    }
    return TiandituMapLocationInfo(
        firstString(this, "province"),
        firstString(this, "city"),
        firstString(this, "title"),
        firstString(this, "address"),
        firstDouble(this, "longitude", "lng"),
        firstDouble(this, "latitude", "lat"),
        asMap(this["tianditu"]).orEmpty(),
    )
}

private fun Map<String, Any?>.toTiandituMapLocationInfo(
    fallbackLatitude: Double,
    fallbackLongitude: Double,
    fallbackTianditu: Map<String, Any?>,
): TiandituMapLocationInfo {
    val latitude = firstNonZeroDouble(firstDouble(this, "latitude", "lat"), fallbackLatitude)
    val longitude = firstNonZeroDouble(firstDouble(this, "longitude", "lng"), fallbackLongitude)
    val title = firstString(this, "title")
    val address = firstString(this, "address")
    return TiandituMapLocationInfo(
        firstString(this, "province"),
        firstString(this, "city"),
        title.ifBlank { address },
        address,
        longitude,
        latitude,
        asMap(this["tianditu"]).orEmpty().ifEmpty { fallbackTianditu },
    )
}

private fun ensureTianditu(source: Map<String, Any?>, latitude: Double, longitude: Double): Map<String, Any?> {
    val currentLongitude = firstNonZeroDouble(firstDouble(source, "longitude", "lng"), longitude)
    val currentLatitude = firstNonZeroDouble(firstDouble(source, "latitude", "lat"), latitude)
    // Both axes run the same test, so latitude and longitude always come from the same pair and
    // are never mixed. For example, source 39.9/116.4 against current 31.2/121.5 differs by 8.7 in
    // latitude, so both become 31.2/121.5.
    val safeLongitude = if (shouldFallbackToCurrentCoord(currentLatitude, currentLongitude, latitude, longitude)) {
        longitude
    } else {
        currentLongitude
    }
    val safeLatitude = if (shouldFallbackToCurrentCoord(currentLatitude, currentLongitude, latitude, longitude)) {
        latitude
    } else {
        currentLatitude
    }
    return source.toMutableMap().apply {
        // If even the chosen pair is out of range, both key spellings are zeroed, but the other
        // fields are still normalized.
        if (!isValidCoordinate(safeLatitude, safeLongitude)) {
            this["altitude"] = firstDouble(source, "altitude")
            this["latitude"] = 0.0
            this["lat"] = 0.0
            // Missing or non-positive accuracy defaults to 50.
            this["accuracy"] = firstDouble(source, "accuracy").takeIf { it > 0 } ?: 50.0
            this["type"] = firstString(source, "type").ifBlank { "wgs84" }
            this["speed"] = firstDouble(source, "speed")
            this["longitude"] = 0.0
            this["lng"] = 0.0
            return@apply
        }
        this["altitude"] = firstDouble(source, "altitude")
        this["latitude"] = safeLatitude
        this["lat"] = safeLatitude
        this["accuracy"] = firstDouble(source, "accuracy").takeIf { it > 0 } ?: 50.0
        this["type"] = firstString(source, "type").ifBlank { "wgs84" }
        this["speed"] = firstDouble(source, "speed")
        this["longitude"] = safeLongitude
        this["lng"] = safeLongitude
    }
}

private fun Map<String, Any?>.resolveMapLonlat(
    fallbackLongitude: Double,
    fallbackLatitude: Double,
): List<Double> {
    val longitude = firstNonZeroDouble(firstDouble(this, "longitude", "lng"), fallbackLongitude)
    val latitude = firstNonZeroDouble(firstDouble(this, "latitude", "lat"), fallbackLatitude)
    return when {
        // The order is longitude then latitude. An empty list means neither pair is usable.
        isValidCoordinate(latitude, longitude) -> listOf(longitude, latitude)
        isValidCoordinate(fallbackLatitude, fallbackLongitude) -> listOf(fallbackLongitude, fallbackLatitude)
        else -> emptyList()
    }
}

/**
 * Exactly 0.0 (and -0.0) counts as unset, so a real equator or prime-meridian coordinate is
 * replaced by the fallback.
 */
private fun firstNonZeroDouble(value: Double, fallback: Double): Double {
    return if (value != 0.0) value else fallback
}

// Falls back when the candidate is invalid, or when it is more than 5 degrees away from the current position.
private fun shouldFallbackToCurrentCoord(
    candidateLatitude: Double,
    candidateLongitude: Double,
    currentLatitude: Double,
    currentLongitude: Double,
): Boolean {
    if (!isValidCoordinate(candidateLatitude, candidateLongitude)) {
        // An invalid candidate is replaced only when the current position is valid. If both are
        // invalid, this returns false and the candidate is kept.
        return isValidCoordinate(currentLatitude, currentLongitude)
    }
    if (!isValidCoordinate(currentLatitude, currentLongitude)) {
        return false
    }
    return kotlin.math.abs(candidateLatitude - currentLatitude) > 5.0 ||
        kotlin.math.abs(candidateLongitude - currentLongitude) > 5.0
}

private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
    return latitude.isFinite() &&
        longitude.isFinite() &&
        kotlin.math.abs(latitude) <= 90.0 &&
        kotlin.math.abs(longitude) <= 180.0
}

private fun responseCode(payload: Map<String, Any?>): Int {
    // "code" wins; "status" is read only when "code" is absent or unparseable, and 0 results when
    // both are.
    return asInt(payload["code"], asInt(payload["status"]))
}

private fun responseMsg(payload: Map<String, Any?>, fallback: String): String {
    return firstString(payload, "msg", "message", "errMsg").ifBlank { fallback }
}

private fun unwrapData(data: Any?): Any? {
    val payload = asMap(data) ?: return data
    // A non-map input, or a map whose "data" is absent or null, is returned unchanged.
    return payload["data"] ?: data
}

private fun firstString(map: Map<String, Any?>, vararg keys: String): String {
    // Blank values are skipped. Numbers and booleans match as their string form.
    for (key in keys) {
        val value = asString(map[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun firstLong(map: Map<String, Any?>, vararg keys: String): Long {
    for (key in keys) {
        // Long.MIN_VALUE marks a missing or unparseable value, so a stored value equal to it is
        // skipped as well. Returns 0 when no key matches, so 0 cannot be told apart from absent.
        val value = asLong(map[key], Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0
}

private fun firstInt(map: Map<String, Any?>, vararg keys: String): Int {
    for (key in keys) {
        val value = asInt(map[key], Int.MIN_VALUE)
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

private fun firstDouble(map: Map<String, Any?>, vararg keys: String): Double {
    for (key in keys) {
        // NaN marks a miss, so a value that is itself NaN, or the string "NaN", is skipped like an
        // absent key.
        val value = asDouble(map[key], Double.NaN)
        if (!value.isNaN()) return value
    }
    return 0.0
}

// Accepts a map, a JSONObject or a JSON object string; anything else yields null.
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> value.toMapValue()
        is String -> value.trim().takeIf { it.isNotEmpty() }?.let {
            // Malformed JSON gives null rather than throwing.
            runCatching { JSONObject(it).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

// A string is read either as a JSON array or as an object holding the array under "list".
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                asMap(value.opt(i))?.let { add(it) }
            }
        }
        is String -> value.trim().takeIf { it.isNotEmpty() }?.let {
            runCatching {
                // A leading "[" selects the array form. An object without "list" yields an empty
                // list.
                if (it.startsWith("[")) {
                    asMapList(JSONArray(it))
                } else {
                    asMapList(JSONObject(it).toMapValue()["list"])
                }
            }.getOrDefault(emptyList())
        }.orEmpty()
        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> normalizeJsonValue(opt(key)) }
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> normalizeJsonValue(opt(index)) }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes a plain null, so callers only need a single null check.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null -> defaultValue
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: defaultValue
    is Boolean -> if (value) 1.0 else 0.0
    else -> defaultValue
}
