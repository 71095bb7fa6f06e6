package cn.valrorio.discover.pages.home

import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.NewCarData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readDiscoverConfig(): DiscoverConfigState {
    val config = configService.getConfig()
    return DiscoverConfigState(
        config.living,
        config.hot,
        config.maintainRecord,
        config.batteryReport,
        config.qimoyiBuy,
        config.shopUrl,
        config.breakrules,
    )
}

// A hot entry matches when it equals the keyword or either one contains the other.
private fun hasHot(config: DiscoverConfigState, keyword: String): Boolean {
    val target = keyword.trim()
    if (target.isEmpty()) return false
    return config.hot.any { item ->
        val normalized = item.trim()
        normalized.isNotEmpty() && (normalized == target || normalized.contains(target) || target.contains(normalized))
    }
}

private fun newCarPreview(car: NewCarData): String {
    return if (car.name.isBlank()) "" else car.img
}

private fun onLiving(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onNavigationCancelled: () -> Unit,
) {
    val userId = userService.getRuntimeUserId()
    // Without a runtime user no request is sent and the caller is told navigation was cancelled.
    if (userId <= 0L) {
        onNavigationCancelled()
        return
    }
    Uni.showLoading()
    scope.launch {
        try {
            val response = httpManager.post(
                "douyin/getLivingRoom",
                mapOf("userId" to userId),
            )
            val code = responseCode(response)
            val uri = asString(response["data"])
            // The loading indicator is hidden before branching so the success, failure and
            // exception paths all dismiss it.
            Uni.hideLoading()
            if (code == 200 && uri.isNotBlank()) {
                onNavigate(
                    "pages/common/webpage/webpage",
                    mapOf("uri" to uri),
                )
            } else {
                onNavigationCancelled()
                Uni.showToast(asString(response["msg"]).ifBlank { "直播间暂未开放" })
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            onNavigationCancelled()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun onVinInput(
    state: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Page-visit logging runs on its own; navigation below does not wait for it.
    scope.launch {
        val uniqueId = systemService.visitPage(49)
        if (uniqueId > 0) {
            systemService.leavePage(uniqueId)
        }
    }
    // A saved car only counts when it has a carId.
    val hasLastCar = state.lastCar.car.carId.isNotBlank()
    onNavigate(
        "pages/discover/car_details/car_details",
        if (hasLastCar) {
            mapOf(
                "title" to "car",
                "car" to state.lastCar.car.toMap(),
                "searchCar" to state.lastCar.searchCar,
                "recognizeData" to state.lastCar.recognizeData,
                "vin" to state.lastCar.vin,
                "isOld" to true,
                "isShow" to true,
            )
        } else {
            mapOf(
                "title" to "car",
                "car" to DiscoverPageCarInfo().toMap(),
                "vin" to "",
            )
        },
    )
}

private fun onShopClick(
    state: DiscoverPageState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val userId = userService.getRuntimeUserId()
    // Does nothing at all when there is no user or no shop URL.
    if (userId > 0 && state.config.shopUrl.isNotBlank()) {
        onNavigate(
            "pages/common/webpage/webpage",
            mapOf("uri" to "${state.config.shopUrl}?uid=$userId"),
        )
    }
}

private fun loadLastCar(): LastCarInfo {
    val raw = asString(StorageUtil.getInstance().get("last-car", ""))
    if (raw.isBlank()) return LastCarInfo()
    // Corrupt stored JSON falls back to an empty LastCarInfo instead of failing the page.
    return runCatching {
        val json = JSONObject(raw).toMap()
        val carMap = asMap(json["car"]).orEmpty()
        LastCarInfo(
            car = DiscoverPageCarInfo(
                carId = asString(carMap["carId"]),
                carSystem = asString(carMap["carSystem"]),
                carMotor = asString(carMap["carMotor"]),
                carGearbox = asString(carMap["carGearbox"]),
            ),
            searchCar = asMap(json["searchCar"]),
            recognizeData = asMap(json["recognizeData"]),
            vin = asString(json["vin"]),
        )
    }.getOrDefault(LastCarInfo())
}

private fun DiscoverPageCarInfo.toMap(): Map<String, Any?> {
    return mapOf(
        "carId" to carId,
        "carSystem" to carSystem,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
    )
}

private fun responseCode(map: Map<String, Any?>): Int {
    // Reads "code" first and falls back to "status", then 0, so a response carrying neither never
    // counts as 200.
    return asInt(map["code"], asInt(map["status"], 0))
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        val item = opt(key)
        // JSONObject.NULL becomes a real null, but nested objects stay JSONObject; asMap converts
        // them when read.
        result[key] = if (item == JSONObject.NULL) null else item
    }
    return result
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun asString(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Numeric strings such as "200.0" parse through Double and truncate to 200; anything unparseable
 * yields defaultValue, while a Boolean maps to 1 or 0.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
