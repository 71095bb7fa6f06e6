/*
 * Wraps the vehicle HTTP endpoints (prices, tax, brand/series/model catalogues, VIN checks and
 * queries, licence OCR) and turns their loosely typed JSON replies into typed models. Each public
 * call builds a parameter map, posts it through httpManager, checks the reply with responseCode
 * and passes the "data" field to the private extension converters below. Those converters accept
 * plain maps and lists, org.json objects, or JSON text, and coerce scalars leniently. Failures are
 * logged and replaced by neutral values (0.0, empty list, null, false, empty response); only
 * doRecognizeOCR rethrows.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single shared instance is reached through getInstance; the private constructor stops any other
 * construction.
 */
class CarService private constructor() {
    private val logger: Logger = Logger("CarService")

    companion object {
        // @Volatile makes the assignment visible to other threads, so the unlocked first read in
        // getInstance never sees a stale null after creation.
        @Volatile
        private var instance: CarService? = null
        fun getInstance(): CarService {
            // Double-checked locking: the outer read skips the lock once the instance exists, and
            // the inner read stops two threads that both saw null from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: CarService().also { instance = it }
            }
        }
    }

    /**
     * The three numeric lookups all go through requestNumber, so a non-200 reply, a missing value
     * and an exception all come back as 0.0, which looks the same as a real zero.
     */
    suspend fun getNewCarPrice(cheXingId: Any, carType: String): Double {
        return requestNumber(
            url = "car/get/newCarPrice",
            params = mapOf("cheXingId" to cheXingId, "carType" to carType),
            source = "getNewCarPrice"
        )
    }

    suspend fun getCarTax(cheXingId: Any, carType: String, date: String): Double {
        return requestNumber(
            url = "car/get/carTax",
            params = mapOf("cheXingId" to cheXingId, "carType" to carType, "date" to date),
            source = "getCarTax"
        )
    }

    suspend fun getZhidaojia(cheXingId: Any, carType: String): Double {
        return requestNumber(
            url = "car/get/getZhidaojia",
            params = mapOf("cheXingId" to cheXingId, "carType" to carType),
            source = "getZhidaojia"
        )
    }

    /**
     * Only types 0, 1 and 2 send a request; any other type returns an empty list at once. The type
     * is also passed on to the brand mapping, where it decides how logos are resolved.
     */
    suspend fun getCarBrands(type: Int): List<CarBrandGroup> {
        return try {
            val endpoint = when (type) {
                0 -> "car/get/brand"
                1 -> "car/get/truck/brand"
                2 -> "motor/getPinpai"
                else -> return emptyList()
            }
            val res = httpManager.post<Map<String, Any?>>(endpoint, mapOf("version" to "V2"))
            // A non-200 code from either "code" or "status" yields an empty list rather than a
            // partial one.
            if (res.responseCode() != 200) return emptyList()
            // Each element of the data array is one letter group holding its brands.
            res.listValue("data").map { brandGroupNode -> brandGroupNode.toCarBrandGroup(type) }
        } catch (e: Exception) {
            logger.error("[CarService] getCarBrands error", e.message)
            emptyList()
        }
    }

    /**
     * Unlike getCarBrands, any type other than 0 or 2 falls back to the truck series endpoint, so
     * unknown types still send a request.
     */
    suspend fun getCarSeries(brandId: String, type: Int): List<CarSeriesGroup> {
        return try {
            val endpoint = when (type) {
                0 -> "car/get/series"
                2 -> "motor/getChexi"
                else -> "car/get/truck/series"
            }
            val res = httpManager.post<Map<String, Any?>>(endpoint, mapOf("pinpaiId" to brandId))
            res.listValue("data").map { it.toCarSeriesGroup() }
        } catch (e: Exception) {
            logger.error("[CarService] getCarSeries error", e.message)
            emptyList()
        }
    }

    suspend fun getCarModels(seriesId: String, type: Int): CarModelResponse {
        return try {
            val endpoint = when (type) {
                0 -> "car/get"
                2 -> "motor/getChexing"
                else -> "car/get/truck"
            }
            val res = httpManager.post<Map<String, Any?>>(endpoint, mapOf("cheXiId" to seriesId))
            // mapValue accepts a map, a JSONObject or JSON object text; anything else, or text
            // that will not parse, gives a default CarModelResponse.
            res.mapValue("data")?.toCarModelResponse() ?: CarModelResponse()
        } catch (e: Exception) {
            logger.error("[CarService] getCarModels error", e.message)
            CarModelResponse()
        }
    }

    suspend fun getCarParams(type: String): List<String> {
        return emptyList()
    }

    suspend fun vinVerify(vin: String): Boolean {
        // The VIN is trimmed before it is sent, and a blank VIN returns false without any request.
        val value = vin.trim()
        if (value.isEmpty()) return false
        return try {
            val res = httpManager.post<Map<String, Any?>>("vin/check", mapOf("vin" to value))
            // The result goes through asBoolean, so true, any number whose integer part is
            // nonzero, "true" or "1" count as valid; a missing data or result field gives false.
            res.mapValue("data")?.get("result").asBoolean()
        } catch (e: Exception) {
            logger.error("[CarService] vinVerify error", e.message)
            false
        }
    }

    /**
     * The side is always sent as "face"; type and isDrivingLicense pass through unchanged.
     */
    suspend fun recognizeOCR(url: String, type: String = "0", isDrivingLicense: Boolean = false): Map<String, Any?>? {
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "ocr/recognize/drivingLicense",
                mapOf(
                    "userId" to userService.user.userId,
                    "url" to url,
                    "side" to "face",
                    "type" to type,
                    "isDrivingLicense" to isDrivingLicense
                )
            )
            if (res.responseCode() == 200) res.mapValue("data") else null
        } catch (e: Exception) {
            logger.error("[CarService] recognizeOCR error", e.message)
            null
        }
    }

    /**
     * Picks an image, uploads it, then runs recognizeOCR on the uploaded URL. A blank picked path
     * returns at once with null data and an empty uri, before any loading indicator is shown.
     */
    suspend fun doRecognizeOCR(options: RecognizeOptions): RecognizeResult {
        return try {
            val path = ocrService.pickImage(options.onlyTake)
            if (path.isBlank()) return RecognizeResult(data = null, uri = "")

            Uni.showLoading("识别中...")
            // The inner finally hides the loading indicator even when the upload or the
            // recognition throws, so it is never left on screen.
            try {
                val upload = ossService.uploadImage(path, maxUploadBytes = 2726297L)
                val imageUrl = upload.url
                val result = recognizeOCR(
                    url = imageUrl,
                    type = options.type.ifBlank { "0" },
                    isDrivingLicense = options.onlyDrivingLicense
                )
                // recognizeOCR handles its own errors and returns null, so data can be null while
                // uri still holds the uploaded URL.
                RecognizeResult(data = result, uri = imageUrl)
            } finally {
                Uni.hideLoading()
            }
        } catch (e: Exception) {
            logger.error("[CarService] doRecognizeOCR error", e.message)
            // Rethrown after logging, so upload and picker failures reach the caller instead of
            // being hidden.
            throw e
        }
    }

    suspend fun getCar(cheXingId: String): Map<String, Any?>? {
        return try {
            val res = httpManager.post<Map<String, Any?>>("car/search/", mapOf("cheXingId" to cheXingId))
            if (res.responseCode() == 200) res.mapValue("data") else null
        } catch (e: Exception) {
            logger.error("[CarService] getCar error", e.message)
            null
        }
    }

    suspend fun getCarByVinQuery(vin: String, fromType: Int? = null): Map<String, Any?>? {
        return try {
            val params = mutableMapOf<String, Any>(
                "userId" to userService.user.userId,
                "vin" to vin
            )
            // fromType is sent only when given; otherwise the key is left out of the request
            // entirely.
            fromType?.let { params["fromType"] = it }
            val res = httpManager.post<Map<String, Any?>>("vin/query", params)
            if (res.responseCode() == 200) res.mapValue("data") else null
        } catch (e: Exception) {
            logger.error("[CarService] getCarByVinQuery error", e.message)
            null
        }
    }

    /**
     * Uses the same vin/query endpoint as getCarByVinQuery, with fromType fixed to 0, and maps the
     * reply into a CarDetail.
     */
    suspend fun getCarByVin(vin: String): CarDetail? {
        return try {
            val res = httpManager.post<Map<String, Any?>>(
                "vin/query",
                mapOf(
                    "userId" to userService.user.userId,
                    "vin" to vin,
                    "fromType" to 0
                )
            )
            val data = res.mapValue("data")
            // Returns null when the code is not 200 or when data is missing or cannot be read as
            // an object.
            if (res.responseCode() != 200 || data == null) return null
            data.toCarDetail()
        } catch (e: Exception) {
            logger.error("[CarService] getCarByVin error", e.message)
            null
        }
    }

    fun saveLastCar(carData: Map<String, Any?>) {
        try {
            // The map is serialised with JSONObject and stored as text under "last-car"; a storage
            // or serialisation error is logged and swallowed.
            StorageUtil.getInstance().put("last-car", JSONObject(carData).toString())
        } catch (e: Exception) {
            logger.error("[CarService] saveLastCar error", e.message)
        }
    }

    fun init() {}

    private suspend fun requestNumber(url: String, params: Map<String, Any?>, source: String): Double {
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, params)
            // data goes through asDouble, so both 12.5 and "12.5" give 12.5, while "abc" or a
            // missing value gives 0.0; source appears only in the log message.
            if (res.responseCode() == 200) res["data"].asDouble() else 0.0
        } catch (e: Exception) {
            logger.error("[CarService] $source error", e.message)
            0.0
        }
    }
}

/**
 * Builds one letter group, mapping every brand inside it with the same catalogue type.
 */
internal fun Map<String, Any?>.toCarBrandGroup(type: Int): CarBrandGroup =
    CarBrandGroup(
        letter = get("letter").asString(),
        data = listValue("data").map { it.toCarBrand(type) }
    )

// Relative logo paths are resolved against the logo host; type 0 is cars, type 1 is trucks.
private fun Map<String, Any?>.toCarBrand(type: Int): CarBrand {
    // Example: type 0 with id "33" and a relative logo "x.png" gives a car2 URL ending in
    // "33.png", which ignores the raw file name. Type 1 appends the raw name itself. Logos that
    // start with "http", blank logos and type 2 keep the raw value.
    val id = get("pinpaiId").asString()
    val rawLogo = get("pinpaiLogo").asString()
    val logo = when {
        type == 0 && rawLogo.isNotBlank() && !rawLogo.startsWith("http") ->
            "https://download.vehicle-data.example/car/logo/car2/$id.png"
        type == 1 && rawLogo.isNotBlank() && !rawLogo.startsWith("http") ->
            "https://download.vehicle-data.example/car/logo/truck/$rawLogo"
        else -> rawLogo
    }
    return CarBrand(
        pinpaiId = id,
        pinpaiLogo = logo,
        pinpai = get("pinpai").asString(),
        rawData = this
    )
}

/**
 * Groups series under their manufacturer name; elements of seriesList that are not objects are
 * dropped.
 */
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
        rawData = this
    )

/**
 * Every option list drops blank entries. Motor entries keep their name but turn a blank id into
 * null, and the whole source map is kept as rawData.
 */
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
        rawData = this
    )

/**
 * carDate labels a group of models; carList elements that are not objects are skipped.
 */
private fun Map<String, Any?>.toCarModelGroup(): CarModelGroup =
    CarModelGroup(
        carDate = get("carDate").asString(),
        carList = listValue("carList").map { it.toCarModel() }
    )

/**
 * cheXingId and carSystem fall back to "" while every other text field becomes null when blank;
 * carInfo is passed through raw with no coercion.
 */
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
        rawData = this
    )

/**
 * guidePrice defaults to 0.0 when missing or not numeric; params and maintains stay as raw maps;
 * rate is set only when "rate" resolves to an object, with content and value coerced.
 */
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
        rawData = this
    )

// Prefers "code" and falls back to "status".
private fun Map<String, Any?>.responseCode(): Int =
    get("code").asInt(get("status").asInt())

/**
 * A string value is parsed only when it looks like a JSON object. Map keys are cast without
 * checking, so non-string keys would pass through unchecked.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? =
    when (val value = get(key)) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> value.toJsonMapOrNull()
        else -> null
    }

/**
 * Elements that are not objects are dropped silently; for example [{...}, 3, null] yields a list
 * with one map.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> =
    when (val value = get(key)) {
        is List<*> -> value.mapNotNull { it as? Map<String, Any?> }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                when (val item = value.opt(index)) {
                    is JSONObject -> add(item.toMap())
                    is Map<*, *> -> add(item as Map<String, Any?>)
                }
            }
        }
        else -> emptyList()
    }

/**
 * Each element is coerced through asString and blanks are dropped; for example ["a", 2, "", null]
 * gives ["a", "2"].
 */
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

/**
 * Values are normalised recursively, so nested objects and arrays become plain maps and lists, and
 * the converters above can treat both input forms alike.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map.put(key, normalizeJsonValue(opt(key)))
    }
    return map
}

private fun String.toJsonMapOrNull(): Map<String, Any?>? {
    val text = trim()
    // A cheap shape check runs before parsing, and any parse error turns into null through
    // runCatching instead of propagating.
    if (!text.startsWith("{") || !text.endsWith("}")) return null
    return runCatching { JSONObject(text).toMap() }.getOrNull()
}

// Converts nested JSON objects and arrays into plain maps and lists; JSON null becomes null.
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL is a sentinel object, not Kotlin null, so it has to be matched explicitly to
    // turn into null.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

/**
 * Strings are trimmed; numbers and booleans use toString (12.0 gives "12.0"); maps, lists and any
 * other type give "".
 */
private fun Any?.asString(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> trim()
    is Number, is Boolean -> toString()
    else -> ""
}

private fun Any?.asOptionalString(): String? = asString().takeIf(String::isNotBlank)

/**
 * Strings are not trimmed, so " 200" falls back to the default; the Double 200.7 truncates to 200.
 * In responseCode, a missing code falls back to status, and when both are missing the result is 0.
 */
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

/**
 * Matching is exact: "TRUE" gives false, 2 gives true, and 0.5 truncates to 0 and gives false.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this == "true" || this == "1"
    else -> default
}
