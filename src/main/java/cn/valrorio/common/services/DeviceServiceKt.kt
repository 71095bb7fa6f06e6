package cn.valrorio.common.services

import org.json.JSONObject

val deviceService: DeviceService = DeviceService.getInstance()

/**
 * The keys here are the exact field names sent in the report; null values are kept as entries, not
 * dropped.
 */
internal fun DeviceInfoReportParams.toMap(): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "location" to location,
        "platform" to platform,
        "vendor" to vendor,
        "system" to system,
        "uuid" to uuid,
        "cid" to cid,
        "hmToken" to hmToken,
        "idfa" to idfa,
        "imei" to imei,
        "version" to version
    )
}

internal fun DeviceLocationInfo.toJson(): JSONObject {
    return JSONObject()
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("address", address)
        .put("province", province)
        .put("city", city)
        .put("district", district)
        .put("street", street)
}

internal fun DeviceSystemInfo.toJson(): JSONObject {
    return JSONObject()
        .put("platform", platform)
        .put("vendor", vendor)
        .put("model", model)
        .put("brand", brand)
        .put("language", language)
        .put("version", version)
}

private fun Map<String, Any?>.responseCode(): Int {
    // Prefers "code" and falls back to "status"; a missing or non-numeric value in both yields 0.
    return this["code"].asInt(this["status"].asInt(0))
}

private fun Any?.asString(): String {
    // JSONObject.NULL and null both map to an empty string; any non-String value is rendered with
    // toString().
    return if (this == null || this == JSONObject.NULL) "" else this as? String ?: toString()
}

/**
 * Numbers are truncated toward zero (3.9 becomes 3); an unparsable string such as "3.9" or "abc"
 * gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }

private fun Any?.asDouble(defaultValue: Double = 0.0): Double =
    when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
