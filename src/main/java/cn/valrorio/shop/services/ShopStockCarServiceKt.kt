/*
 * Loads a store's stock car list and its brand, series and model id scope from the backend by HTTP
 * POST, and turns the loosely typed response maps into ShopCarListResult, ShopCar and
 * ShopCarBrandScope values. Both public fetches read the runtime user id and build the same
 * request body from ShopCarQueryParams, then read the response's "data" map. List parsing runs
 * through toShopCarListResult, toShopCar, toImageList and extractConfigNameList. The config-name
 * helpers call each other recursively and can re-parse JSON text found inside strings. Failures
 * end as an empty result or a Result.failure, while coroutine cancellation is rethrown by the list
 * fetch.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

val shopStockCarService: ShopStockCarService = ShopStockCarService.getInstance()

suspend fun getShopCarList(
    storeId: Long,
    saleStatus: String?,
    params: ShopCarQueryParams,
    pageNum: Int,
    pageSize: Int,
    logger: Logger
): ShopCarListResult {
    val userId = userService.runtimeUserId
    // A user or store id of zero or less returns the default result without sending a request, and
    // that result is not marked as a success.
    if (userId <= 0L || storeId <= 0L) return ShopCarListResult()

    return try {
        val body = params.toRequestBody(userId, storeId, saleStatus, pageNum, pageSize)
        val hasSearch = params.search.trim().isNotEmpty()
        // A whitespace-only search counts as no search here, which matches toRequestBody leaving
        // out the "search" key in the same case.
        val uri = if (hasSearch) "stores/search/bills?" else "stores/get/bills?"
        val response = httpManager.post<Map<String, Any?>>(uri, body)
        if (response.responseCode() != 200) return ShopCarListResult()

        val data = response.mapValue("data") ?: return ShopCarListResult()
        // success is set to true only on this path, so callers can tell a real empty page from a
        // failed request.
        data.toShopCarListResult(pageNum, pageSize).copy(success = true)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that the generic Exception catch below does not swallow it
        // and turn a cancelled coroutine into an empty result.
        throw error
    } catch (error: Exception) {
        logger.warn("[$saleStatus] getShopCarList error", error.message)
        ShopCarListResult()
    }
}

suspend fun getShopCarBrandScope(
    storeId: Long,
    saleStatus: String?,
    params: ShopCarQueryParams,
    pageNum: Int,
    pageSize: Int
): Result<ShopCarBrandScope> {
    val userId = userService.runtimeUserId
    if (userId <= 0L || storeId <= 0L) {
        return Result.failure(IllegalArgumentException("Invalid user or store"))
    }
    return runCatching {
        val body = params.toRequestBody(userId, storeId, saleStatus, pageNum, pageSize)
        // getOrThrow rethrows the inner failure, and the outer runCatching catches it again, so
        // the caller gets one Result that also covers errors raised while building the body.
        requestShopCarBrandScope(body).getOrThrow()
    }
}

suspend fun requestShopCarBrandScope(body: Map<String, Any?>): Result<ShopCarBrandScope> {
    return runCatching {
        val response = httpManager.post<Map<String, Any?>>("stores/get/carBrands", body)
        if (response.responseCode() != 200) {
            error("stores/get/carBrands failed")
        }
        // When there is no "data" map, the whole response is read, so id lists placed at the top
        // level are still found.
        val data = response.mapValue("data") ?: response
        ShopCarBrandScope(
            pinpaiList = data["pinpaiList"].asIdSet(),
            chexiList = data["chexiList"].asIdSet(),
            chexingList = data["chexingList"].asIdSet()
        )
    }
}

private fun ShopCarQueryParams.toRequestBody(
    userId: Long,
    storeId: Long,
    saleStatus: String?,
    pageNum: Int,
    pageSize: Int
): Map<String, Any?> = buildMap {
    put("userId", userId)
    put("storeId", storeId)
    put("brand", brand.map {
        mapOf(
            "brand" to it.brand,
            "carBrandId" to it.carBrandId,
            "series" to it.series,
            "carSeriesId" to it.carSeriesId
        )
    })
    put("gearbox", gearbox)
    put("outColor", outColor)
    put("innerColor", innerColor)
    put("markets", markets)
    put("carAge", carAge)
    put("environmentalStandard", environmentalStandard)
    put("fuel", fuel)
    put("driveMode", driveMode)
    put("zuowei", zuowei)
    put("vehicleMileage", vehicleMileage)
    put("priceRate", priceRate)
    put("displacement", displacement)
    put("cartype", cartype)
    put("carport", carport)
    put("sort", sort)
    put("saleStatus", saleStatus)
    put("currentPage", pageNum)
    put("pageSize", pageSize)
    // Every request carries the fixed "version" value "V2", whatever the query parameters are.
    put("version", "V2")
    search.trim().takeIf { it.isNotEmpty() }?.let { put("search", it) }
}

private fun Map<String, Any?>.toShopCarListResult(
    pageNum: Int,
    pageSize: Int
): ShopCarListResult {
    val cars = listValue("bills").map { it.toShopCar() }
    val condition = mapValue("condition") ?: emptyMap()
    val pageInfo = mapValue("pageInfo") ?: emptyMap()
    // total is the first positive value among condition.totals, the top-level total and
    // pageInfo.total, in that order. Zero or negative values are skipped, and 0 is used when none
    // is positive.
    val total = listOf(
        condition["totals"],
        this["total"],
        pageInfo["total"]
    ).firstNotNullOfOrNull { it.asInt().takeIf { n -> n > 0 } } ?: 0
    val totalPage = pageInfo["totalPage"].asInt()
    // Server flags win; otherwise derive from page count, total or the page size.
    val isLastPage = pageInfo["isLastPage"].asBoolean(
        condition["isLastPage"].asBoolean(
            when {
                // Example: totalPage 5 and pageNum 5 gives the last page. With no page count,
                // pageNum 3, pageSize 20 and total 55 gives 60 >= 55, so also the last page. This
                // arithmetic counts pages from 1.
                totalPage > 0 -> pageNum >= totalPage
                total > 0 -> pageNum * pageSize >= total
                else -> cars.size < pageSize
            }
        )
    )

    // stockCount falls back to the derived total when the response has no "stockCount".
    return ShopCarListResult(
        list = cars,
        condition = ShopCarCondition(
            totals = total,
            isLastPage = isLastPage,
            brand = condition["brand"].asStringList(),
            gearbox = condition["gearbox"].asStringList(),
            vehicleMileage = condition["vehicleMileage"].asStringList(),
            priceRate = condition["priceRate"].asStringList(),
            cartype = condition["cartype"].asStringList(),
            driveMode = condition["driveMode"].asStringList(),
            displacement = condition["displacement"].asStringList(),
            fuel = condition["fuel"].asStringList(),
            outColor = condition["outColor"].asStringList(),
            innerColor = condition["innerColor"].asStringList(),
            environmentalStandard = condition["environmentalStandard"].asStringList(),
            zuowei = condition["zuowei"].asStringList(),
            carAge = condition["carAge"].asStringList(),
            carport = condition["carport"].asStringList()
        ),
        stockCount = this["stockCount"].asInt(total),
        lastPage = isLastPage
    )
}

/**
 * sbId and billId each fall back to the other key. carSystemEn tries six key spellings in the
 * order they are nested and takes the first one that asString resolves.
 */
private fun Map<String, Any?>.toShopCar(): ShopCar = ShopCar(
    sbId = this["sbId"].asInt(this["billId"].asInt()),
    carId = this["carId"].asString(),
    carImg = toImageList(this["carImg"]),
    carVideo = this["carVideo"].asString(),
    billType = this["billType"].asString(),
    carType = this["carType"].asString(),
    truckType = this["truckType"].asString(),
    carSystem = this["carSystem"].asString(),
    carSystemEn = this["carSystemEn"].asString(
        this["carSystemEN"].asString(
            this["carSystem_en"].asString(
                this["carSystemEnglish"].asString(
                    this["englishCarSystem"].asString(this["enCarSystem"].asString())
                )
            )
        )
    ),
    firstLicenceDate = this["firstLicenceDate"].asString(),
    vehicleMileage = this["vehicleMileage"].asString(),
    carMotor = this["carMotor"].asString(),
    carGearbox = this["carGearbox"].asString(),
    zuowei = this["zuowei"].asInt(),
    carLocation = this["carLocation"].asString(),
    shopPrice = this["shopPrice"].asString(),
    externalBiddingPrice = this["externalBiddingPrice"].asString(),
    hallShopPrice = this["hallShopPrice"].asString(),
    hallPrice = this["hallPrice"].asString(),
    priceType = this["priceType"].asInt(),
    hallPriceType = this["hallPriceType"].asInt(),
    floorPrice = this["floorPrice"].asString(),
    dyLive = this["dyLive"].asBoolean(),
    ksLive = this["ksLive"].asBoolean(),
    wxLive = this["wxLive"].asBoolean(),
    dyReason = this["dyReason"].asString(),
    ksReason = this["ksReason"].asString(),
    carVIN = this["carVIN"].asString(),
    licenseNumber = this["licenseNumber"].asString(),
    carport = this["carport"].asString(),
    carInfoType = this["carInfoType"].asString(),
    configList = extractConfigNameList(),
    trailerType = this["trailerType"].asString(),
    suspendType = this["suspendType"].asString(),
    axlesNumber = this["axlesNumber"].asString(),
    truckSeating = this["truckSeating"].asString(),
    truckActuator = this["truckActuator"].asString(),
    billId = this["billId"].asInt(this["sbId"].asInt()),
    click = this["click"].asBoolean(),
    depositLabel = this["depositLabel"].asString(),
    isNew = this["isNew"].asBoolean(),
    isEarnestMoney = this["isEarnestMoney"].asBoolean(),
    detectionReportId = this["detectionReportId"].asInt(),
    saleStatus = this["saleStatus"].asString()
)

/**
 * The return inside these inline forEach loops leaves extractConfigNameList directly. The first
 * non-empty top-level list wins, then the first non-empty key inside a nested "config" map, and
 * last "config" itself read as text or a list.
 */
private fun Map<String, Any?>.extractConfigNameList(): List<String> {
    listOf("configList", "configs", "carConfigList", "carConfigs", "configItems")
        .forEach { key ->
            this[key].asStringList().takeIf { it.isNotEmpty() }?.let { return it }
        }

    mapValue("config")?.let { config ->
        listOf("list", "configList", "configs", "carConfigList", "remarks", "description", "desc", "content")
            .forEach { key ->
                config[key].asStringList().takeIf { it.isNotEmpty() }?.let { return it }
            }
    }

    return this["config"].asStringList()
}

private fun toImageList(value: Any?): ImageList {
    // Any value that is not a map gives an empty ImageList. Each image url and the "first" url go
    // through fillImageUrl.
    val map = value.asMap() ?: return ImageList()
    return ImageList(
        list = map.listValue("list").map { image ->
            ImageItem(
                sortIndex = image["sortIndex"].asInt(),
                type = image["type"].asInt(),
                url = image["url"].asString().fillImageUrl(),
                remarks = image["remarks"].asString()
            )
        },
        first = map["first"].asString().fillImageUrl()
    )
}

// Relative image paths are resolved against the image host.
private fun String.fillImageUrl(): String {
    // Blank values stay blank, so a missing image does not become a bare host path.
    if (isBlank() || startsWith("http://") || startsWith("https://")) return this
    return "https://img-cdn.example/img/$this"
}

/**
 * List and JSONArray entries are reduced to names, blank ones are dropped, and the rest are
 * normalized. Maps recurse into extractConfigNameList. Plain strings are only split, without the
 * normalizing trim, dedupe and cap.
 */
private fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { option ->
        option.asConfigNameString().takeIf { it.isNotBlank() }
    }.normalizeConfigNameList()

    is JSONArray -> (0 until length()).mapNotNull { index ->
        opt(index).asConfigNameString().takeIf { it.isNotBlank() }
    }.normalizeConfigNameList()

    is String -> splitConfigNameText(this)
    is JSONObject, is Map<*, *> -> asMap()?.extractConfigNameList().orEmpty()
    else -> emptyList()
}

/**
 * Several input shapes are flattened into one element list first. Strings are split on both the
 * ASCII and the full-width comma.
 */
private fun Any?.asIdSet(): Set<String> = when (this) {
    is List<*> -> this
    is JSONArray -> (0 until length()).map { opt(it) }
    is Array<*> -> toList()
    is String -> split(',', '，')
    null -> emptyList<Any?>()
    else -> listOf(this)
}.mapNotNull { option ->
    val map = option.asMap()
    // A map element gives the first non-empty value among the id key spellings, or else its own
    // string form. Example: "12，15,12" gives the set {"12", "15"}, with duplicates merged by
    // toSet.
    val id = when {
        map != null -> listOf("id", "pinpaiId", "chexiId", "cheXiId", "chexingId", "cheXingId")
            .firstNotNullOfOrNull { key -> map[key].asString().trim().takeIf { it.isNotEmpty() } }
            ?: option.asString().trim()

        else -> option.asString().trim()
    }
    // Empty ids are dropped, so an empty string or a map with no usable key adds nothing to the
    // set.
    id.takeIf { it.isNotEmpty() }
}.toSet()

private fun Any?.asConfigNameString(): String {
    // Values that are not maps are returned as their string form. For a map, the keys are tried in
    // the listed order and the first non-blank value is used.
    val map = asMap() ?: return asString()
    listOf("name", "configName", "carConfigName", "paramName", "cnName", "label", "title", "value", "text", "content", "remarks", "remark", "description", "desc")
        .forEach { key ->
            val value = map[key].asString()
            if (value.isNotBlank()) return value
        }
    // An empty string means no usable name, and asStringList then drops the entry.
    return ""
}

/**
 * Each entry is split again, trimmed and cleared of blanks, and duplicates are removed keeping the
 * first one. At most 12 names are kept. Example: ["A B", "B,C"] gives [A, B, C].
 */
private fun List<String>.normalizeConfigNameList(): List<String> {
    return flatMap { splitConfigNameText(it) }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(12)
}

private fun splitConfigNameText(value: String): List<String> {
    // The fixed label phrases are replaced with spaces and not removed outright, so that the words
    // on either side still split apart.
    val normalized = value
        .replace("【配置简介】", " ")
        .replace("【配置】", " ")
        .replace("配置简介：", " ")
        .replace("配置：", " ")
        .replace("等等配置", " ")
        .replace("等配置", " ")
        .trim()
    if (normalized.isBlank()) return emptyList()
    return when {
        // Text that looks like JSON is parsed and fed back through asStringList, and a parse error
        // gives an empty list. Other text is split on whitespace, ASCII and full-width commas, the
        // enumeration comma, semicolons, slashes and pipes. For example, "A，B/C" gives [A, B, C].
        normalized.startsWith("[") -> runCatching { JSONArray(normalized).asStringList() }.getOrDefault(emptyList())
        normalized.startsWith("{") -> runCatching { JSONObject(normalized).asStringList() }.getOrDefault(emptyList())
        else -> normalized.split(Regex("[\\s,，、;；/|]+")).filter { it.isNotBlank() }
    }
}
