/*
 * Converts loosely typed filter payloads and JSON into the values the score-car pages use, and
 * converts them back. Filter lists and single filter values are trimmed, deduplicated and cleared
 * of the neutral "no limit" entries. The as* converters turn raw JSON fields into strings,
 * numbers, booleans and maps, falling back to defaults instead of throwing. A ShopCar is flattened
 * into a JSON route string with its images and config list, and toImageList rebuilds an ImageList
 * from such JSON, completing relative image paths.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import org.json.JSONArray
import org.json.JSONObject

// 表示“不限制”的筛选值
private val neutralScoreFilterValues = setOf("不限", "全部")

// 去空白、去重，并剔除中性筛选值
internal fun List<String>.normalizeScoreFilterList(): List<String> =
    map { it.trim() }
        .filter { it.isNotBlank() && it !in neutralScoreFilterValues }
        .distinct()

// 去空白、去重，结果为空时回退到 fallback；includeNeutral 时首项固定为中性值（“全部”或“不限”）。
internal fun List<String>.normalizeScoreConditionList(
    fallback: List<String>,
    includeNeutral: Boolean = true,
    replaceAllText: Boolean = false,
): List<String> {
    // Replacement runs before distinct, so with replaceAllText the list [" 全部 ", "不限", "SUV"]
    // becomes ["不限", "SUV"]. The fallback is used only when nothing non-blank survives.
    val values = map { it.trim() }
        .map { value -> if (replaceAllText && value == "全部") "不限" else value }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty { fallback }
    if (!includeNeutral) return values.filter { it !in neutralScoreFilterValues }
    // Keeps whichever neutral word the input used. With replaceAllText, "全部" has already been
    // rewritten, so "不限" is chosen.
    val neutral = if ("全部" in values) "全部" else "不限"
    return listOf(neutral) + values.filter { it !in neutralScoreFilterValues }
}

internal fun Map<String, Any?>.filterTextOrBase(
    key: String,
    base: String,
    defaultValue: String,
    neutralValues: Set<String> = neutralScoreFilterValues,
): String {
    // A missing key yields base, while a present but blank or neutral value yields defaultValue.
    // For example, {"fuel": "不限"} with key "fuel" returns defaultValue, not base.
    if (!containsKey(key)) return base
    val value = this[key].asFilterText().trim()
    return value.takeIf { it.isNotBlank() && it !in neutralValues } ?: defaultValue
}

internal fun Map<String, Any?>.unwrapScoreFilterPayload(): Map<String, Any?> {
    // When the top level has no filter key, the first map found under params, data or param is
    // returned, whether or not it holds filter keys. If none of them is a map, the original map is
    // returned.
    if (isScoreFilterPayload()) return this
    val nested = get("params").asMap()
        ?: get("data").asMap()
        ?: get("param").asMap()
    return nested?.takeIf { it.isScoreFilterPayload() }
        ?: nested
        ?: this
}

/**
 * A key counts when it is present, even if its value is null.
 */
private fun Map<String, Any?>.isScoreFilterPayload(): Boolean =
    listOf(
        "brand",
        "cartype",
        "priceRate",
        "gearbox",
        "outColor",
        "innerColor",
        "carAge",
        "environmentalStandard",
        "fuel",
        "driveMode",
        "zuowei",
        "vehicleMileage",
        "displacement",
        "carport",
        "sort",
        "markets",
    ).any { key -> containsKey(key) }

// 返回数量最多的车型；数量相同时依次优先私家车、卡车货车
internal fun List<ScoreCarItem>.carTypeText(): String {
    // Any carType other than the truck and motorcycle labels, including blank, is counted as
    // private.
    var privateCount = 0
    var cargoCount = 0
    var motorcycleCount = 0
    forEach { item ->
        when (item.car.carType) {
            "卡车货车" -> cargoCount += 1
            "摩托车" -> motorcycleCount += 1
            else -> privateCount += 1
        }
    }
    // Ties go to private, then truck. For example, 2 private, 2 truck and 1 motorcycle gives
    // "私家车".
    return when {
        privateCount >= cargoCount && privateCount >= motorcycleCount -> "私家车"
        cargoCount >= motorcycleCount -> "卡车货车"
        else -> "摩托车"
    }
}

internal fun ShopCar.toRouteJson(): String = JSONObject(toRouteMap()).toString()

/**
 * saleStatus is always the fixed stock label, whatever the car's own state.
 */
internal fun ShopCar.toRouteMap(): Map<String, Any?> = mapOf(
    "sbId" to sbId,
    "carId" to carId,
    "billId" to billId,
    "carSystem" to carSystem,
    "carSystemEn" to carSystemEn,
    "carType" to carType,
    "shopPrice" to shopPrice,
    "hallShopPrice" to hallShopPrice,
    "externalBiddingPrice" to externalBiddingPrice,
    "hallPrice" to hallPrice,
    "floorPrice" to floorPrice,
    "priceType" to priceType,
    "hallPriceType" to hallPriceType,
    "configList" to configList.toRouteJsonArray(),
    "carImg" to routeImageJson(),
    "saleStatus" to "库存",
)

/**
 * Trims first, then swaps the two-character comparisons for single symbols, so " <=10" becomes
 * "≤10".
 */
internal fun String.normalizeScoreTipText(): String = trim()
    .replace("<=", "≤")
    .replace(">=", "≥")

private fun List<String>.toRouteJsonArray(): JSONArray = JSONArray().apply {
    map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .forEach { put(it) }
}

private fun ShopCar.routeImageJson(): JSONObject {
    // Any carImg that is not an ImageList is written as an empty object.
    val images = carImg as? ImageList ?: return JSONObject()
    return JSONObject().apply {
        put("first", images.first)
        put(
            "list",
            JSONArray().apply {
                images.list.forEach { item ->
                    put(
                        JSONObject().apply {
                            put("sortIndex", item.sortIndex)
                            put("type", item.type)
                            put("url", item.url)
                            put("remarks", item.remarks)
                        },
                    )
                }
            },
        )
    }
}

internal fun Any?.toImageList(): ImageList {
    // Input that cannot be read as a map gives an empty ImageList. Missing numbers become 0.
    val map = asMap() ?: return ImageList()
    return ImageList(
        list = map["list"].asMapList().map { item ->
            ImageItem(
                sortIndex = item["sortIndex"].asInt(0),
                type = item["type"].asInt(0),
                url = item["url"].asString().fillImageUrl(),
                remarks = item["remarks"].asString(),
            )
        },
        first = map["first"].asString().fillImageUrl(),
    )
}

private fun String.fillImageUrl(): String {
    // Blank and absolute http(s) paths stay as they are. Any other path is appended to a fixed
    // image host.
    if (isBlank()) return this
    if (startsWith("http://") || startsWith("https://")) return this
    return "https://download.carshop.example/img/$this"
}

/**
 * Uses "code" when it parses as a number, otherwise "status", otherwise 0. A string "200" counts.
 */
internal fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt(0))

internal fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(get("message").asString(defaultValue)).ifBlank { defaultValue }

internal fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = get(key).asMap()

internal fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = get(key).asMapList()

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> asMapList()
    is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
    else -> emptyList()
}

internal fun JSONArray.asMapList(): List<Map<String, Any?>> = buildList {
    for (index in 0 until length()) {
        // Elements that are not objects are skipped, so indices are not preserved.
        opt(index).asMap()?.let(::add)
    }
}

private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        // Nested objects and arrays stay as org.json values, which asMap and asMapList accept
        // later.
        put(key, if (value == JSONObject.NULL) null else value)
    }
}

/**
 * Numbers keep their own formatting, so 1.0 gives "1.0". Maps and lists give defaultValue.
 */
internal fun Any?.asString(defaultValue: String = ""): String = when (val value = this) {
    null, JSONObject.NULL -> defaultValue
    is String -> value.trim().ifBlank { defaultValue }
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

internal fun Any?.asFilterText(defaultValue: String = ""): String {
    val direct = asString()
    if (direct.isNotBlank()) return direct
    // For example, {"value": "", "label": "SUV"} yields "SUV", because the blank value is skipped.
    val map = asMap() ?: return defaultValue
    // 对象形式的筛选项：按顺序取第一个非空的常用展示字段。
    listOf("value", "name", "label", "title", "text", "item", "selected", "sort").forEach { key ->
        val value = map[key].asString()
        if (value.isNotBlank()) return value
    }
    return defaultValue
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long = when (val value = this) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

internal fun Any?.asInt(defaultValue: Int = 0): Int = when (val value = this) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

/**
 * Matching is case-insensitive after trimming. A number is truncated first, so 0.5 gives false.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (val value = this) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes", "是", "开启" -> true
        "0", "false", "n", "no", "否", "关闭" -> false
        else -> defaultValue
    }
    else -> defaultValue
}
