/*
 * Wraps the citywide HTTP endpoints in a lazily created singleton and adds helpers that turn
 * loosely typed JSON responses into maps, lists, strings and numbers. Each request method posts a
 * map body through httpManager, logs any exception and returns a fallback value (null, zero, an
 * empty list or a failed result) instead of throwing. The newest-car lookup keeps the last
 * accepted car in memory and mirrors it to StorageUtil as JSON. On first use it reloads that car,
 * so a car already seen before a restart is not treated as new. The simple action endpoints share
 * postAction, which maps code, status, msg and data onto a CitywideActionResult.
 */
package cn.valrorio.discover.services

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONObject
import org.json.JSONArray

class CitywideService private constructor() {
    private val logger = Logger("CitywideService")
    /**
     * The value getNewCar returns. It holds the default NewCarData until a car with a different id
     * arrives, and clearNewCar puts it back to the default.
     */
    private var newCar: NewCarData = NewCarData()
    /**
     * The last car accepted, persisted under KEY_LAST_NEW_CAR. It stays null until
     * hydrateLastNewCar finds a cached car with a positive id or a new car is received.
     */
    private var lastNewCar: NewCarData? = null

    companion object {
        /**
         * Volatile makes an instance published by one thread visible to the unsynchronized first
         * null check in other threads.
         */
        @Volatile
        private var instance: CitywideService? = null
        private const val KEY_LAST_NEW_CAR = "last_new_car_citywide"

        fun getInstance(): CitywideService = instance ?: synchronized(this) {
            // The second null check runs under the lock, so two threads racing past the first
            // check still create only one instance.
            instance ?: CitywideService().also { instance = it }
        }
    }

    /**
     * 获取最新新车信息
     */
    suspend fun getNewCar(userId: Long): NewCarData = try {
        // Hydration must come before the comparison below, so that a car persisted by an earlier
        // run already counts as seen.
        hydrateLastNewCar()
        val body = mapOf("userId" to userId)
        val response = httpManager.post<Map<String, Any?>>("citywide/get/newCar", body)
        try {
            val data = asMap(response["data"])
            val incoming = data?.toNewCarData()
            // An id of 0 means the id was missing or unparseable, because asLong falls back to 0.
            // Such a payload is ignored.
            if (incoming != null && incoming.id != 0L) {
                // Example: the stored id is 42. An incoming 42 leaves newCar untouched, so after a
                // restart it stays at the default. An incoming 43 replaces both fields and
                // overwrites the stored JSON.
                if (lastNewCar == null || lastNewCar!!.id != incoming.id) {
                    newCar = incoming
                    lastNewCar = incoming
                    StorageUtil.getInstance().put(KEY_LAST_NEW_CAR, incoming.toJsonText())
                }
            }
            newCar
        } catch (error: Exception) {
            // The inner catch covers failures while parsing or storing. The caller still gets
            // whatever newCar currently holds.
            logger.error("[CitywideService] getNewCar error", error.message)
            newCar
        }
    } catch (error: Exception) {
        logger.error("[CitywideService] getNewCar error", error.message)
        newCar
    }

    /**
     * Only newCar is reset, while lastNewCar and storage keep the id. A later response with that
     * same id therefore does not bring the car back.
     */
    fun clearNewCar() {
        newCar = NewCarData()
    }

    suspend fun getPendingOrdersCount(userId: Long): Int = try {
        val response = httpManager.post<Map<String, Any?>>("citywide/get/pendingCount", mapOf("userId" to userId))
        // Any code other than 200 yields 0. A data value that is missing or unparseable also
        // yields 0 through asInt's default.
        if (responseCode(response) == 200) asInt(response["data"]) else 0
    } catch (error: Exception) {
        logger.error("[CitywideService] getPendingOrdersCount error", error.message)
        0
    }

    suspend fun getCars(param: CitywideCarParam): CitywideCarsResponse? = try {
        // A search made only of whitespace counts as no search and falls back to the filter
        // endpoints.
        val hasSearch = param.search.trim().isNotEmpty()
        // A search plus the type "店铺" takes priority, then any search, then the type alone.
        // Example: a non-blank search with type "店铺" posts to citywide/search/shops.
        val url = when {
            hasSearch && param.type == "店铺" -> "citywide/search/shops"
            hasSearch -> "citywide/search/cars"
            param.type == "店铺" -> "citywide/get/shops"
            else -> "citywide/get/cars"
        }
        // A non-positive userId in the param means the current runtime user is used.
        val resolvedUserId = if (param.userId > 0L) param.userId else userService.getRuntimeUserId()
        val body = mutableMapOf<String, Any?>(
            "userId" to resolvedUserId,
            "location" to param.location,
            "currentPage" to param.pageIndex,
            "pageSize" to param.pageSize,
            "type" to param.type,
        )
        // Search and filters are mutually exclusive. A search request carries only the trimmed
        // text, and a filter request carries every filter field but no search.
        if (hasSearch) {
            body["search"] = param.search.trim()
        } else {
            body["brand"] = param.brand.map { it.toRequestMap() }
            body["gearbox"] = param.gearbox
            body["outColor"] = param.outColor
            body["innerColor"] = param.innerColor
            body["carAge"] = param.carAge
            body["displacement"] = param.displacement
            body["environmentalStandard"] = param.environmentalStandard
            body["fuel"] = param.fuel
            body["driveMode"] = param.driveMode
            body["zuowei"] = param.zuowei
            body["vehicleMileage"] = param.vehicleMileage
            body["priceRate"] = param.priceRate
            body["cartype"] = param.cartype
        }
        logger.info("[CitywideService] getCars request", body)
        val response = httpManager.post<Map<String, Any?>>(url, body)
        // The call gives up only when the code is not 200 and data is also absent. A non-200
        // response that carries data is still parsed.
        if (responseCode(response) != 200 && response["data"] == null) return null
        // Results may be wrapped in "data" or sit at the top level of the response.
        val data = asMap(response["data"]) ?: response
        val condition = asMap(data["condition"])
        // totalPages defaults to 0 when missing and is clamped so it never goes negative.
        CitywideCarsResponse(
            cars = asRecordList(data["cars"]),
            condition = condition.asStringListMap(),
            totalPages = asInt(condition?.get("totalPages")).coerceAtLeast(0),
        )
    } catch (error: Exception) {
        logger.error("[CitywideService] getCars error", error.message)
        null
    }

    suspend fun getFromShops(userId: Long, billId: Long, shopIds: List<Long>): List<Map<String, Any?>> = try {
        val response = httpManager.post<Map<String, Any?>>(
            "citywide/get/fromShops",
            mapOf(
                "userId" to userId,
                "billId" to billId,
                "shopIds" to shopIds,
            ),
        )
        asRecordList(response["data"])
    } catch (error: Exception) {
        logger.error("[CitywideService] getFromShops error", error.message)
        emptyList()
    }

    suspend fun getAgencyCount(userId: Long, storeIds: List<Long>): List<AgencyCountItem> =
        if (storeIds.isEmpty()) emptyList() else try {
            val response = httpManager.post<Map<String, Any?>>(
                "citywide/get/agency/count",
                mapOf(
                    "userId" to userId,
                    "storeIds" to storeIds,
                ),
            )
            // Records missing storeId or count get 0 for that field.
            asRecordList(response["data"]).map { item ->
                AgencyCountItem(
                    storeId = asLong(item["storeId"]),
                    count = asInt(item["count"]),
                )
            }
        } catch (error: Exception) {
            logger.error("[CitywideService] getAgencyCount error", error.message)
            emptyList()
        }

    suspend fun agencyCar(
        userId: Long,
        carId: Long,
        list: List<Long>,
        storeId: Long,
        fromStoreId: Long,
    ): Map<String, Any?> = try {
        httpManager.post(
            "citywide/agency/car",
            mapOf(
                "userId" to userId,
                "carId" to carId,
                "list" to list,
                "storeId" to storeId,
                "fromStoreId" to fromStoreId,
            ),
        )
    } catch (error: Exception) {
        logger.error("[CitywideService] agencyCar error", error.message)
        // The fallback copies the server's shape with status 500, so responseCode on it reads 500.
        mapOf("status" to 500, "msg" to "网络异常", "data" to emptyList<Long>())
    }

    suspend fun getCarDetails(userId: Long, id: Long): Map<String, Any?>? = try {
        val response = httpManager.post<Map<String, Any?>>("citywide/get/car/details", mapOf("userId" to userId, "id" to id))
        asMap(response["data"])
    } catch (error: Exception) {
        logger.error("[CitywideService] getCarDetails error", error.message)
        null
    }

    suspend fun getEvaluates(
        userId: Long,
        type: String,
        currentPage: Int,
        pageSize: Int,
    ): CitywideEvaluatesResponse? = try {
        val response = httpManager.post<Map<String, Any?>>(
            "citywide/get/evaluates",
            mapOf(
                "userId" to userId,
                "type" to type,
                "currentPage" to currentPage,
                "pageSize" to pageSize,
            ),
        )
        // A missing or non-object data value returns null rather than an empty response.
        val data = asMap(response["data"]) ?: return null
        val condition = asMap(data["condition"])
        CitywideEvaluatesResponse(
            evaluates = asRecordList(data["evaluates"]),
            totalPages = asInt(condition?.get("totalPages"), 1).coerceAtLeast(1),
        )
    } catch (error: Exception) {
        logger.error("[CitywideService] getEvaluates error", error.message)
        null
    }

    suspend fun getOrder(userId: Long, id: Long, status: String): Map<String, Any?>? {
        // A non-positive id returns null without any network call.
        if (id <= 0L) return null
        return try {
            val response = httpManager.post<Map<String, Any?>>(
                "citywide/get/order",
                mapOf("userId" to userId, "id" to id, "status" to status),
            )
            asMap(response["data"])
        } catch (error: Exception) {
            logger.error("[CitywideService] getOrder error", error.message)
            null
        }
    }

    suspend fun applyOrder(payload: Map<String, Any?>): CitywideActionResult =
        postAction("citywide/apply/order", payload, "申请失败")

    suspend fun orderCar(payload: Map<String, Any?>): CitywideActionResult =
        postAction("citywide/order/car", payload, "预约失败")

    suspend fun handlePendingOrder(
        userId: Long,
        orderId: Long,
        status: String,
        reason: String = "",
    ): CitywideActionResult = postAction(
        "citywide/handle/pendingOrder",
        mapOf(
            "userId" to userId,
            "orderId" to orderId,
            "status" to status,
            "reason" to reason,
        ),
        "处理失败",
    )

    suspend fun deleteOrder(userId: Long, orderId: Long): CitywideActionResult =
        postAction("citywide/delete/order", mapOf("userId" to userId, "orderId" to orderId), "删除失败")

    suspend fun submitEvaluate(payload: Map<String, Any?>): CitywideActionResult =
        postAction("citywide/submit/evaluate", payload, "提交评价失败")

    /**
     * Shared by the action endpoints. Any response becomes a CitywideActionResult, and an
     * exception becomes a failed result with a generic network message.
     */
    private suspend fun postAction(
        url: String,
        payload: Map<String, Any?>,
        fallbackMessage: String,
    ): CitywideActionResult = try {
        val response = httpManager.post<Map<String, Any?>>(url, payload)
        val statusCode = responseCode(response)
        val data = asMap(response["data"]) ?: emptyMap()
        // Example: a response with neither code nor status gets 0 from responseCode. It counts as
        // a success only if its data key is non-null.
        val success = statusCode == 200 || (statusCode == 0 && response["data"] != null)
        CitywideActionResult(
            success = success,
            message = response["msg"].asString().ifBlank { fallbackMessage },
            data = data,
        )
    } catch (error: Exception) {
        logger.error("[CitywideService] postAction $url error", error.message)
        CitywideActionResult(false, "网络异常，请稍候再试")
    }

    /**
     * Loads the persisted car at most until one is accepted. A blank cache, unparseable JSON or an
     * id of 0 or less is ignored, so the storage read repeats on the next call.
     */
    private fun hydrateLastNewCar() {
        if (lastNewCar != null) return
        val cached = StorageUtil.getInstance().get(KEY_LAST_NEW_CAR, "").asString()
        if (cached.isBlank()) return
        runCatching { JSONObject(cached).toMap().toNewCarData() }.getOrNull()?.let { cachedCar ->
            if (cachedCar.id > 0) {
                lastNewCar = cachedCar
            }
        }
    }
}

/**
 * Top-level singleton reference, created when this file's class is first initialized.
 */
val citywideService: CitywideService = CitywideService.getInstance()

/**
 * JvmName keeps this function's JVM name apart from the getter generated for citywideService,
 * which would otherwise have the same signature.
 */
@JvmName("getCitywideServiceCall") fun getCitywideService() = citywideService

/**
 * "code" takes precedence, then "status", then 0. Example: for {"status":200}, code is missing, so
 * asInt returns its default, which is 200.
 */
fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Missing or mistyped fields become 0, an empty string or false through the as* defaults.
 */
fun Map<String, Any?>.toNewCarData(): NewCarData {
    return NewCarData(
        id = this["id"].asLong(),
        name = this["name"].asString(),
        img = this["img"].asString(),
        isVideo = this["isVideo"].asBoolean()
    )
}

/**
 * Writes the same four keys that toNewCarData reads, so the stored text round-trips through
 * hydrateLastNewCar.
 */
fun NewCarData.toJsonText(): String {
    return JSONObject(
        mapOf(
            "id" to id,
            "name" to name,
            "img" to img,
            "isVideo" to isVideo
        )
    ).toString()
}

fun CitywideBrandItem.toRequestMap(): Map<String, Any?> {
    return mapOf(
        "carSeriesId" to carSeriesId,
        "carBrandId" to carBrandId,
        "brand" to brand,
        "series" to series
    )
}

/**
 * Serializes every field, including search and the page fields, whatever their values.
 */
fun CitywideCarParam.toRequestMap(): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "location" to location,
        "brand" to brand.map { it.toRequestMap() },
        "priceRate" to priceRate,
        "carAge" to carAge,
        "cartype" to cartype,
        "outColor" to outColor,
        "innerColor" to innerColor,
        "gearbox" to gearbox,
        "vehicleMileage" to vehicleMileage,
        "displacement" to displacement,
        "environmentalStandard" to environmentalStandard,
        "fuel" to fuel,
        "driveMode" to driveMode,
        "zuowei" to zuowei,
        "pageIndex" to pageIndex,
        "pageSize" to pageSize,
        "search" to search,
        "type" to type
    )
}

/**
 * The conversion is shallow. Nested JSONObject or JSONArray values stay as org.json types and are
 * converted later by asMap or asListValue. JSONObject.NULL becomes a Kotlin null.
 */
fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        keys().forEach { key ->
            val value = opt(key)
            put(
                key,
                when (value) {
                    JSONObject.NULL -> null
                    else -> value
                }
            )
        }
    }
}

/**
 * Unlike toMap, this conversion is recursive, so nested objects and arrays inside a list become
 * maps and lists.
 */
fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index)
            add(
                when (value) {
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMap()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}

/**
 * Map keys are stringified. A String is parsed as a JSON object, and a parse failure yields null
 * instead of an exception.
 */
fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A String is parsed as a JSON array. Unparseable input or any other type yields an empty list.
 */
fun Any?.asListValue(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

fun Any?.asRecordList(): List<Map<String, Any?>> {
    // Elements that are not objects are dropped silently.
    return asListValue().mapNotNull { it.asMap() }
}

fun Any?.asStringList(): List<String> {
    // Values are trimmed, and empty ones are dropped. Nested objects turn into an empty string
    // through asString and are dropped too.
    return asListValue().mapNotNull { value ->
        value.asString().trim().takeIf { it.isNotEmpty() }
    }
}

/**
 * Each value in the source map becomes a cleaned string list. A non-map input gives an empty map.
 */
fun Any?.asStringListMap(): Map<String, List<String>> {
    val map = asMap() ?: return emptyMap()
    return buildMap {
        map.forEach { (key, value) ->
            put(key, value.asStringList())
        }
    }
}

/**
 * Only strings, numbers and booleans have text. Maps, lists and JSON nulls all give an empty
 * string.
 */
fun Any?.asString(): String {
    return when (this) {
        null, JSONObject.NULL -> ""
        is String -> this
        is Number, is Boolean -> toString()
        else -> ""
    }
}

/**
 * A decimal string such as "12.5" fails toLongOrNull and returns the default. asInt truncates the
 * same input instead.
 */
fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        // Decimal strings such as "3.0" are truncated to their integer part.
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Among strings, only "true" and "1" count as true, so "yes" gives false rather than the default.
 * Numbers are truncated first, so 0.5 gives false.
 */
fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> this == "true" || this == "1"
        else -> defaultValue
    }
}

/**
 * These wrappers need distinct JVM names because each compiles to the same static signature as its
 * extension counterpart in this file.
 */
@JvmName("asMapOf") fun asMap(value: Any?): Map<String, Any?>? = value.asMap()

@JvmName("asRecordListOf") fun asRecordList(value: Any?): List<Map<String, Any?>> = value.asRecordList()

@JvmName("asStringOf") fun asString(value: Any?): String = value.asString()

@JvmName("asLongOf") fun asLong(value: Any?, defaultValue: Long = 0L): Long = value.asLong(defaultValue)

@JvmName("asIntOf") fun asInt(value: Any?, defaultValue: Int = 0): Int = value.asInt(defaultValue)

@JvmName("responseCodeOf") fun responseCode(response: Map<String, Any?>): Int = response.responseCode()

@JvmName("asBooleanOf") fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = value.asBoolean(defaultValue)

@JvmName("asListValueOf") fun asListValue(value: Any?): List<Any?> = value.asListValue()
