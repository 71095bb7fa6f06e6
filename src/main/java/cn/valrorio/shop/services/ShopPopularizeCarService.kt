/*
 * Fetches promoted car listings from two store endpoints and turns the loosely typed response maps
 * into PopularizeCarsData. Both public calls build a parameter map from their request and go
 * through requestPopularizeCars, which posts it, checks the response code and hands the data map
 * to the private converters. Those converters read every field through asString, asInt or
 * asBoolean, which fall back to defaults instead of throwing, and several fields try alternative
 * key names in order. Configuration names are gathered from lists, JSON text or separator-joined
 * strings into short de-duplicated lists.
 */
package cn.valrorio.shop.services

import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import org.json.JSONArray
import org.json.JSONObject

/**
 * 商城推广车辆服务。
 */
class ShopPopularizeCarService private constructor() {
    private val logger = Logger("ShopPopularizeCarService")

    /**
     * The two public calls differ only in endpoint and in the request type turned into parameters
     * by toMap; the source label only tags log lines.
     */
    suspend fun getPopularizeCars(req: PopularizeListRequest): PopularizeCarsData? {
        return requestPopularizeCars(
            path = "stores/get/popularize/bills?",
            params = req.toMap(),
            source = "getPopularizeCars",
        )
    }

    suspend fun searchPopularizeCars(req: PopularizeSearchRequest): PopularizeCarsData? {
        return requestPopularizeCars(
            path = "stores/search/popularize/bills?",
            params = req.toMap(),
            source = "searchPopularizeCars",
        )
    }

    /**
     * Returns null on a non-200 response code or on any exception, so callers cannot tell a
     * network failure from a rejected request.
     */
    private suspend fun requestPopularizeCars(
        path: String,
        params: Map<String, Any?>,
        source: String,
    ): PopularizeCarsData? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(path, params)
            if (response.responseCode() != 200) {
                logger.warn("[ShopPopularizeCarService] $source failed", response["msg"])
                return null
            }
            // A successful response with no data map yields an empty PopularizeCarsData rather
            // than null, so an empty result stays distinct from a failure.
            val data = response.mapValue("data") ?: return PopularizeCarsData()
            data.toPopularizeCarsData()
        } catch (error: Exception) {
            logger.error("[ShopPopularizeCarService] $source error", error.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: ShopPopularizeCarService? = null

        fun getInstance(): ShopPopularizeCarService {
            return instance ?: synchronized(this) {
                instance ?: ShopPopularizeCarService().also { instance = it }
            }
        }
    }
}

/**
 * Resolved once when this file's top-level properties are initialized, so every caller shares the
 * instance returned by getInstance.
 */
val shopPopularizeCarService: ShopPopularizeCarService = ShopPopularizeCarService.getInstance()

private fun Map<String, Any?>.toPopularizeCarsData(): PopularizeCarsData {
    val data = this
    val condition = data.mapValue("condition").orEmpty()
    val pageInfo = data.mapValue("pageInfo").orEmpty()
    val cars = data.listValue("bills").map { it.toPopularizeCar() }
    // Each page field accepts two spellings: lastPage falls back to isLastPage and then to true,
    // so a response with neither key is treated as the last page; pageNum falls back to
    // currentPage and then 0.
    val parsedPageInfo = PopularizePageInfo(
        total = asInt(pageInfo["total"]),
        lastPage = asBoolean(pageInfo["lastPage"], asBoolean(pageInfo["isLastPage"], true)),
        totalPage = asInt(pageInfo["totalPage"]),
        pageSize = asInt(pageInfo["pageSize"]),
        pageNum = asInt(pageInfo["pageNum"], asInt(pageInfo["currentPage"]))
    )

    // Condition values take priority over page info; totals tries condition.totals, then the
    // top-level total, then pageInfo.total, so with only pageInfo.total = 40 present, totals is
    // 40.
    return PopularizeCarsData(
        bills = cars,
        condition = PopularizeCondition(
            totalPages = asInt(condition["totalPages"], parsedPageInfo.totalPage),
            totals = asInt(condition["totals"], asInt(data["total"], parsedPageInfo.total)),
            isLastPage = asBoolean(condition["isLastPage"], parsedPageInfo.lastPage),
            positive = asStringList(condition["positive"]),
            brand = asStringList(condition["brand"]),
            priceRate = asStringList(condition["priceRate"]),
            cartype = asStringList(condition["cartype"])
        ),
        stockCount = asInt(data["stockCount"]),
        total = asInt(data["total"], parsedPageInfo.total),
        pageInfo = parsedPageInfo
    )
}

private fun Map<String, Any?>.toPopularizeCar(): PopularizeCar {
    val carMap = this
    val shopCar = carMap.toShopCar()
    val popularizeMap = carMap.mapValue("popularize")
    // A missing popularize block gives default counts; counts are read as strings, so an integer 5
    // becomes "5".
    val counts = if (popularizeMap != null) {
        PopularizeCount(
            today = asString(popularizeMap["today"]),
            week = asString(popularizeMap["week"]),
            month = asString(popularizeMap["month"])
        )
    } else {
        PopularizeCount()
    }

    return PopularizeCar(
        car = shopCar,
        popularize = counts
    )
}

private fun Map<String, Any?>.toShopCar(): ShopCar {
    val carMap = this
    val configNames = this.extractConfigNameList()
    // sbId and billId each fall back to the other, so a record carrying only billId = 7 gets 7 in
    // both fields; carSystemEn tries six key spellings in turn and is empty when none holds a
    // string, number or boolean.
    return ShopCar(
        sbId = asInt(carMap["sbId"], asInt(carMap["billId"])),
        carId = asString(carMap["carId"]),
        carImg = toImageList(carMap["carImg"]),
        carVideo = asString(carMap["carVideo"]),
        billType = asString(carMap["billType"]),
        carType = asString(carMap["carType"]),
        truckType = asString(carMap["truckType"]),
        carSystem = asString(carMap["carSystem"]),
        carSystemEn = asString(
            carMap["carSystemEn"],
            asString(
                carMap["carSystemEN"],
                asString(
                    carMap["carSystem_en"],
                    asString(
                        carMap["carSystemEnglish"],
                        asString(
                            carMap["englishCarSystem"],
                            asString(carMap["enCarSystem"])
                        )
                    )
                )
            )
        ),
        firstLicenceDate = asString(carMap["firstLicenceDate"]),
        vehicleMileage = asString(carMap["vehicleMileage"]),
        carMotor = asString(carMap["carMotor"]),
        carGearbox = asString(carMap["carGearbox"]),
        zuowei = asInt(carMap["zuowei"]),
        carLocation = asString(carMap["carLocation"]),
        shopPrice = asString(carMap["shopPrice"]),
        externalBiddingPrice = asString(carMap["externalBiddingPrice"]),
        hallShopPrice = asString(carMap["hallShopPrice"]),
        hallPrice = asString(carMap["hallPrice"]),
        priceType = asInt(carMap["priceType"]),
        hallPriceType = asInt(carMap["hallPriceType"]),
        floorPrice = asString(carMap["floorPrice"]),
        dyLive = asBoolean(carMap["dyLive"]),
        ksLive = asBoolean(carMap["ksLive"]),
        wxLive = asBoolean(carMap["wxLive"]),
        dyReason = asString(carMap["dyReason"]),
        ksReason = asString(carMap["ksReason"]),
        carVIN = asString(carMap["carVIN"]),
        licenseNumber = asString(carMap["licenseNumber"]),
        carport = asString(carMap["carport"]),
        carInfoType = asString(carMap["carInfoType"]),
        configList = configNames,
        trailerType = asString(carMap["trailerType"]),
        suspendType = asString(carMap["suspendType"]),
        axlesNumber = asString(carMap["axlesNumber"]),
        truckSeating = asString(carMap["truckSeating"]),
        truckActuator = asString(carMap["truckActuator"]),
        billId = asInt(carMap["billId"], asInt(carMap["sbId"])),
        click = asBoolean(carMap["click"]),
        depositLabel = asString(carMap["depositLabel"]),
        isNew = asBoolean(carMap["isNew"]),
        isEarnestMoney = asBoolean(carMap["isEarnestMoney"]),
        detectionReportId = asInt(carMap["detectionReportId"])
    )
}

/**
 * A carImg value that is not a map gives an empty ImageList; each item url and the first url pass
 * through fillImageUrl.
 */
private fun toImageList(value: Any?): ImageList {
    val imageList = value.asMap() ?: return ImageList()

    return ImageList(
        list = imageList["list"].asMapList().map { imageMap ->
            ImageItem(
                sortIndex = asInt(imageMap["sortIndex"]),
                type = asInt(imageMap["type"]),
                url = fillImageUrl(asString(imageMap["url"])),
                remarks = asString(imageMap["remarks"])
            )
        },
        first = fillImageUrl(asString(imageList["first"]))
    )
}

// Relative image paths are resolved against the image host; blank and absolute values are kept.
private fun fillImageUrl(value: String): String {
    if (value.isBlank() || value.startsWith("http://") || value.startsWith("https://")) {
        return value
    }
    return "https://download.vendor.example/img/$value"
}

/**
 * Numbers and booleans are stringified, so 3 becomes "3" and true becomes "true"; null, maps and
 * lists give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated by toInt, so 2.9 gives 2; strings must be whole integers, so "2.5" or " 3"
 * give the default; true maps to 1 and false to 0.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

// Accepts booleans, numbers and common English/Chinese yes/no words.
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    // Strings are trimmed and lower-cased before matching, so " YES " is true; numbers are
    // compared after toInt, so 0.5 becomes 0 and reads false.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            when (value.trim().lowercase()) {
                "true", "1", "是", "开启", "yes" -> true
                "false", "0", "否", "关闭", "no" -> false
                else -> defaultValue
            }
        }
        else -> defaultValue
    }
}

/**
 * List and JSONArray elements each pass through asConfigNameString and blanks are dropped before
 * normalizing; a plain string is only split, without the twelve-item cap; objects are searched
 * like a car record through extractConfigNameList.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { asConfigNameString(it).takeIf { text -> text.isNotBlank() } }.normalizeConfigNameList()
        is JSONArray -> (0 until value.length()).mapNotNull { asConfigNameString(value.opt(it)).takeIf { text -> text.isNotBlank() } }.normalizeConfigNameList()
        is String -> splitConfigNameText(value)
        is JSONObject -> value.asMap()?.extractConfigNameList().orEmpty()
        is Map<*, *> -> value.asMap()?.extractConfigNameList().orEmpty()
        else -> emptyList()
    }
}

/**
 * The first non-empty hit wins: the five direct keys in order, then eight keys inside a config
 * map, then config itself read as a list or text. Because asStringList on a map calls back into
 * this function, nested config objects are searched recursively.
 */
private fun Map<String, Any?>.extractConfigNameList(): List<String> {
    val directKeys = listOf(
        "configList", "configs", "carConfigList", "carConfigs", "configItems"
    )
    directKeys.forEach { key ->
        val list = asStringList(this[key])
        if (list.isNotEmpty()) return list
    }

    val nested = this["config"].asMap()
    if (nested != null) {
        val nestedKeys = listOf(
            "list", "configList", "configs", "carConfigList",
            "remarks", "description", "desc", "content"
        )
        nestedKeys.forEach { key ->
            val list = asStringList(nested[key])
            if (list.isNotEmpty()) return list
        }
    }

    return asStringList(this["config"])
}

/**
 * For a map, returns the first non-blank value among fourteen label keys, or empty when none has
 * one; any other value goes through asString, so a nested list becomes empty.
 */
private fun asConfigNameString(value: Any?): String {
    val map = value.asMap()
    if (map != null) {
        listOf(
            "name", "configName", "carConfigName", "paramName", "cnName",
            "label", "title", "value", "text", "content", "remarks",
            "remark", "description", "desc"
        ).forEach { key ->
            val text = asString(map[key])
            if (text.isNotBlank()) return text
        }
        return ""
    }
    return asString(value)
}

/**
 * Each entry is split again, trimmed, blanks dropped and duplicates removed keeping first order,
 * then capped at twelve, so ["a,b", "b", "c"] gives [a, b, c].
 */
private fun List<String>.normalizeConfigNameList(): List<String> {
    return this
        .flatMap { splitConfigNameText(it) }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(12)
}

// Strips config label prefixes/suffixes, then parses embedded JSON or splits on common separators.
private fun splitConfigNameText(value: String): List<String> {
    // Markers are replaced with spaces rather than removed so neighbouring words still split
    // apart; "等等配置" is replaced before "等配置", since the reverse order would leave a stray "等".
    val trimmed = value
        .replace("【配置简介】", " ")
        .replace("【配置】", " ")
        .replace("配置简介：", " ")
        .replace("配置：", " ")
        .replace("等等配置", " ")
        .replace("等配置", " ")
        .trim()
    if (trimmed.isBlank()) return emptyList()
    // Text opening like a JSON array or object is parsed and read back through asStringList;
    // malformed JSON yields an empty list instead of falling back to separator splitting.
    if (trimmed.startsWith("[")) {
        return try {
            asStringList(JSONArray(trimmed))
        } catch (_: Throwable) {
            emptyList()
        }
    }
    if (trimmed.startsWith("{")) {
        return try {
            asStringList(JSONObject(trimmed))
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // Splits on runs of whitespace, ASCII and full-width commas and semicolons, the enumeration
    // comma, slash and pipe, so "ABS、ESP / 天窗" gives three names.
    return trimmed
        .split(Regex("[\\s,，、;；/|]+"))
        .filter { it.isNotBlank() }
}
