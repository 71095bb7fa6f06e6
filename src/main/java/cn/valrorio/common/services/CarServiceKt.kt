package cn.valrorio.common.services

import org.json.JSONArray
import org.json.JSONObject

private const val OCR_IMAGE_MAX_UPLOAD_BYTES = 2726297L

val carService: CarService = CarService.getInstance()
@JvmName("getCarServiceCall") fun getCarService() = carService

internal fun Map<String, Any?>.toCarBrandGroup(type: Int): CarBrandGroup =
    CarBrandGroup(
        letter = get("letter").asString(),
        items = listValue("data").map { it.toCarBrand(type) }
    )

// Relative logo paths are resolved against the logo host; type 0 is cars, type 1 is trucks.
private fun Map<String, Any?>.toCarBrand(type: Int): CarBrand {
    val id = get("pinpaiId").asString()
    val rawLogo = get("pinpaiLogo").asString()
    val logo = when {
        // For cars the logo URL is rebuilt from the brand id rather than from the raw logo value,
        // which is only checked for being non-blank and relative.
        type == 0 && rawLogo.isNotBlank() && !rawLogo.startsWith("http") ->
            "https://download.vehicle-data.example/car/logo/car2/$id.png"
        // Trucks keep the relative logo path and append it to the truck logo host.
        type == 1 && rawLogo.isNotBlank() && !rawLogo.startsWith("http") ->
            "https://download.vehicle-data.example/car/logo/truck/$rawLogo"
        else -> rawLogo
    }
    return CarBrand(
        pinpaiId = id,
        pinpaiLogo = logo,
        pinpai = get("pinpai").asString(),
        raw = this
    )
}

internal fun Map<String, Any?>.toCarSeriesGroup(): CarSeriesGroup =
    CarSeriesGroup(
        changShang = get("changShang").asString(),
        seriesList = listValue("seriesList").map { it.toCarSeries() }
    )

private fun Map<String, Any?>.toCarSeries(): CarSeries =
    CarSeries(
        cheXiId = get("cheXiId").asString(),
        cheXi = get("cheXi").asString(),
        remark = get("remark").asString().takeIf { it.isNotBlank() },
        raw = this
    )

internal fun Map<String, Any?>.toCarModelResponse(): CarModelResponse =
    CarModelResponse(
        all = listValue("all").map { it.toCarModelGroup() },
        motor = listValue("motor").map {
            MotorParam(
                name = it.get("name").asString(),
                id = it.get("id").asString().takeIf { id -> id.isNotBlank() }
            )
        },
        gearbox = stringListValue("gearbox"),
        drive = stringListValue("drive"),
        battery = stringListValue("battery"),
        horsepower = stringListValue("horsepower"),
        trailer = stringListValue("trailer"),
        suspend = stringListValue("suspend"),
        fadongji = stringListValue("fadongji"),
        pailiang = stringListValue("pailiang"),
        raw = this
    )

private fun Map<String, Any?>.toCarModelGroup(): CarModelGroup =
    CarModelGroup(
        carDate = get("carDate").asString(),
        carList = listValue("carList").map { it.toCarModel() }
    )

private fun Map<String, Any?>.toCarModel(): CarModel =
    CarModel(
        cheXingId = get("cheXingId").asString(),
        carSystem = get("carSystem").asString(),
        cheXi = get("cheXi").asOptionalString(),
        cheXiId = get("cheXiId").asOptionalString(),
        price = get("price").asOptionalString(),
        zhidaojia = get("zhidaojia").asOptionalString(),
        year = get("year").asOptionalString(),
        carMotor = get("carMotor").asOptionalString(),
        carGearbox = get("carGearbox").asOptionalString(),
        huanbaobiaozhun = get("huanbaobiaozhun").asOptionalString(),
        qudongfangshi = get("qudongfangshi").asOptionalString(),
        nengyuanleixing = get("nengyuanleixing").asOptionalString(),
        zuoweishu = get("zuoweishu").asOptionalString(),
        huandian = get("huandian").asOptionalString(),
        drive = get("drive").asOptionalString(),
        battery = get("battery").asOptionalString(),
        carInfo = get("carInfo"),
        horsepower = get("horsepower").asOptionalString(),
        driveType = get("driveType").asOptionalString(),
        trailerType = get("trailerType").asOptionalString(),
        suspendType = get("suspendType").asOptionalString(),
        trailer = get("trailer").asOptionalString(),
        suspend = get("suspend").asOptionalString(),
        fadongji = get("fadongji").asOptionalString(),
        biansuqi = get("biansuqi").asOptionalString(),
        pailiang = get("pailiang").asOptionalString(),
        cooldown = get("cooldown").asOptionalString(),
        cylinder = get("cylinder").asOptionalString(),
        cartype = get("cartype").asOptionalString(),
        raw = this
    )

internal fun Map<String, Any?>.toCarDetail(): CarDetail =
    CarDetail(
        carId = get("carId").asString(),
        carBrand = get("carBrand").asString(),
        carSeries = get("carSeries").asString(),
        carModel = get("carModel").asString(),
        year = get("year").asString(),
        guidePrice = get("guidePrice").asDouble(),
        logo = get("logo").asString(),
        firstImg = get("firstImg").asString(),
        imgList = stringListValue("imgList"),
        params = listValue("params"),
        maintains = listValue("maintains"),
        carSystem = get("carSystem").asOptionalString(),
        carMotor = get("carMotor").asOptionalString(),
        carGearbox = get("carGearbox").asOptionalString(),
        rate = mapValue("rate")?.let { RateInfo(it.get("content").asString(), it.get("value").asDouble()) },
        raw = this
    )

// Prefers "code" and falls back to "status".
private fun Map<String, Any?>.responseCode(): Int =
    get("code").asInt(get("status").asInt())

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? =
    when (val value = get(key)) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> value.toJsonMapOrNull()
        else -> null
    }

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> =
    when (val value = get(key)) {
        is List<*> -> value.mapNotNull { it as? Map<String, Any?> }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                // opt returns null past the end or for missing items; anything that is neither an
                // object nor a map is skipped.
                when (val item = value.opt(index)) {
                    is JSONObject -> add(item.toMap())
                    is Map<*, *> -> add(item as Map<String, Any?>)
                }
            }
        }
        else -> emptyList()
    }

private fun Map<String, Any?>.stringListValue(key: String): List<String> =
    when (val value = get(key)) {
        is List<*> -> value.mapNotNull { it.asString().takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                value.opt(index).asString().takeIf(String::isNotBlank)?.let(::add)
            }
        }
        else -> emptyList()
    }

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Values are normalized recursively, so nested objects become maps and JSON null becomes a
        // real null.
        map.put(key, normalizeJsonValue(opt(key)))
    }
    return map
}

private fun String.toJsonMapOrNull(): Map<String, Any?>? {
    val text = trim()
    // Only text that looks like a JSON object is parsed; a string such as "[...]" or a bare word
    // yields null here instead of an exception.
    if (!text.startsWith("{") || !text.endsWith("}")) return null
    // Malformed JSON between the braces is swallowed and reported as null, so callers cannot tell
    // it from a missing key.
    return runCatching { JSONObject(text).toMap() }.getOrNull()
}

// Converts nested JSON objects and arrays into plain maps and lists; JSON null becomes null.
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

private fun Any?.asString(): String = when (this) {
    // JSON null and missing keys both map to an empty string; nested objects and arrays also
    // collapse to "".
    null, JSONObject.NULL -> ""
    is String -> trim()
    is Number, is Boolean -> toString()
    else -> ""
}

private fun Any?.asOptionalString(): String? = asString().takeIf(String::isNotBlank)

private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: default
    else -> default
}

private fun Any?.asDouble(default: Double = 0.0): Double = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: default
    else -> default
}

private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this == "true" || this == "1"
    else -> default
}
