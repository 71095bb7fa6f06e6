/*
 * Extension helpers that flatten device report and location/system objects into a map or
 * JSONObject, plus a top-level deviceService taken from DeviceService.getInstance().
 */
package cn.valrorio.common.services

import org.json.JSONObject

val deviceService: DeviceService = DeviceService.getInstance()

/**
 * Keys repeat the property names; mapOf keeps null values as entries instead of dropping them.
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
    // Each put returns the same JSONObject, so the chain builds and returns one object.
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
