package cn.valrorio.common.services

import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONObject

/**
 * Process-wide singleton; obtain it through getInstance.
 */
class CarService private constructor() {
    private val logger: Logger = Logger("CarService")

    companion object {
        @Volatile
        private var instance: CarService? = null
        fun getInstance(): CarService {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: CarService().also { instance = it }
            }
        }
    }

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

    suspend fun getCarBrands(type: Int): List<CarBrandGroup> {
        return try {
            val endpoint = when (type) {
                0 -> "car/get/brand"
                1 -> "car/get/truck/brand"
                2 -> "motor/getPinpai"
                else -> return emptyList()
            }
            val res = httpManager.post<Map<String, Any?>>(endpoint, mapOf("version" to "V2"))
            // Any code other than 200 is treated as no brands rather than an error.
            if (responseCode(res) != 200) return emptyList()
            listValue(res, "data").map { brandGroupNode -> brandGroupNode.toCarBrandGroup(type) }
        } catch (e: Exception) {
            logger.error("[CarService] getCarBrands error", e.message)
            emptyList()
        }
    }

    suspend fun getCarSeries(brandId: String, type: Int): List<CarSeriesGroup> {
        return try {
            val endpoint = when (type) {
                0 -> "car/get/series"
                2 -> "motor/getChexi"
                else -> "car/get/truck/series"
            }
            val res = httpManager.post<Map<String, Any?>>(endpoint, mapOf("pinpaiId" to brandId))
            // The response code is not checked here; whatever list sits under data is mapped.
            listValue(res, "data").map { it.toCarSeriesGroup() }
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
            // A missing data object produces an empty CarModelResponse instead of null.
            mapValue(res, "data")?.toCarModelResponse() ?: CarModelResponse()
        } catch (e: Exception) {
            logger.error("[CarService] getCarModels error", e.message)
            CarModelResponse()
        }
    }

    suspend fun getCarParams(type: String): List<String> {
        return emptyList()
    }

    suspend fun vinVerify(vin: String): Boolean {
        val value = vin.trim()
        // A VIN that is empty after trimming is rejected without a network call.
        if (value.isEmpty()) return false
        return try {
            val res = httpManager.post<Map<String, Any?>>("vin/check", mapOf("vin" to value))
            // False is returned when data or its result field is absent.
            asBoolean(mapValue(res, "data")?.get("result"))
        } catch (e: Exception) {
            logger.error("[CarService] vinVerify error", e.message)
            false
        }
    }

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
            if (responseCode(res) == 200) mapValue(res, "data") else null
        } catch (e: Exception) {
            logger.error("[CarService] recognizeOCR error", e.message)
            null
        }
    }

    suspend fun doRecognizeOCR(options: RecognizeOptions): RecognizeResult {
        return try {
            val path = ocrService.pickImage(options.onlyTake)
            // A blank path means no image was picked; the result then has a null result and an
            // empty url, and no loading indicator is ever shown.
            if (path.isBlank()) return RecognizeResult(result = null, url = "")

            Uni.showLoading("识别中...")
            try {
                // The upload is capped at 2726297 bytes before the image reaches the OCR request.
                val upload = ossService.uploadImage(path, maxSize = 2726297L)
                val imageUrl = upload.url
                val result = recognizeOCR(
                    url = imageUrl,
                    type = options.type.ifBlank { "0" },
                    isDrivingLicense = options.onlyDrivingLicense
                )
                RecognizeResult(result = result, url = imageUrl)
            } finally {
                // Runs even when the upload or recognition throws, so the loading indicator is
                // always dismissed before the exception reaches the outer catch.
                Uni.hideLoading()
            }
        } catch (e: Exception) {
            logger.error("[CarService] doRecognizeOCR error", e.message)
            throw e
        }
    }

    suspend fun getCar(cheXingId: String): Map<String, Any?>? {
        return try {
            val res = httpManager.post<Map<String, Any?>>("car/search/", mapOf("cheXingId" to cheXingId))
            if (responseCode(res) == 200) mapValue(res, "data") else null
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
            // fromType is added only when given, so the request omits the key rather than sending
            // null.
            fromType?.let { params["fromType"] = it }
            val res = httpManager.post<Map<String, Any?>>("vin/query", params)
            if (responseCode(res) == 200) mapValue(res, "data") else null
        } catch (e: Exception) {
            logger.error("[CarService] getCarByVinQuery error", e.message)
            null
        }
    }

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
            val data = mapValue(res, "data")
            // Both a non-200 code and a missing data object yield null, so callers never get a
            // partially filled detail.
            if (responseCode(res) != 200 || data == null) return null
            data.toCarDetail()
        } catch (e: Exception) {
            logger.error("[CarService] getCarByVin error", e.message)
            null
        }
    }

    fun saveLastCar(carData: Map<String, Any?>) {
        try {
            // The map is serialized to a JSON string under the last-car key, replacing any earlier
            // value; failures are only logged.
            StorageUtil.getInstance().put("last-car", JSONObject(carData).toString())
        } catch (e: Exception) {
            logger.error("[CarService] saveLastCar error", e.message)
        }
    }

    fun init() {}

    /**
     * Shared by the price and tax lookups: a non-200 code or any exception yields 0.0, so callers
     * cannot tell a real zero from a failure.
     */
    private suspend fun requestNumber(url: String, params: Map<String, Any?>, source: String): Double {
        return try {
            val res = httpManager.post<Map<String, Any?>>(url, params)
            if (responseCode(res) == 200) asDouble(res["data"]) else 0.0
        } catch (e: Exception) {
            logger.error("[CarService] $source error", e.message)
            0.0
        }
    }
}
