/*
 * Wraps the wholesale HTTP endpoints behind one process-wide singleton and turns each reply into a
 * simple value, a nullable map, or a WholesaleActionResult. Nearly every network method catches
 * exceptions, logs them and returns a fallback rather than throwing. The chosen location and the
 * last new car seen are kept in StorageUtil, so both survive restarts. getNewCar depends on
 * hydrateLastNewCar running first so that a car already shown is not shown again after a restart.
 * getRecord and postAction hold the shared rules for reading response codes and data.
 */
package cn.valrorio.discover.services

import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONObject

class WholesaleService private constructor() {
    private val logger = Logger("WholesaleService")
    /**
     * Last new car accepted; it is null until hydrateLastNewCar or getNewCar fills it, and it is
     * mirrored in storage under KEY_LAST_NEW_CAR.
     */
    private var lastNewCar: NewCarData? = null
    /**
     * Value handed to callers; it keeps the previous result until a car with a different id
     * arrives or clearNewCar resets it.
     */
    private var newCar = NewCarData()

    /**
     * Reads the JSON written by setLocation; blank storage, a blank city or unparsable JSON all
     * give the same fallback city.
     */
    fun getLocation(): String {
        val raw = StorageUtil.getInstance().get(KEY_WHOLESALE_LOCATION, "").asString()
        if (raw.isBlank()) return "全国"
        return runCatching { JSONObject(raw).optString("city").trim().ifBlank { "全国" } }
            .onFailure { logger.warn("[WholesaleService] getLocation error", it.message) }
            .getOrDefault("全国")
    }

    /**
     * The whole map is stored, not just the city, and the trimmed city is returned even if the
     * write fails; for example {"city": " X "} returns "X".
     */
    fun setLocation(location: Map<String, Any?>): String {
        val city = location["city"].asString().trim().ifBlank { "全国" }
        return runCatching {
            StorageUtil.getInstance().put(KEY_WHOLESALE_LOCATION, JSONObject(location).toString())
            logger.info("[WholesaleService] setLocation city=$city")
            city
        }.onFailure { logger.warn("[WholesaleService] setLocation error", it.message) }
            .getOrDefault(city)
    }

    suspend fun getNewCar(userId: Long): NewCarData {
        return try {
            hydrateLastNewCar()
            val response = getHttpManager().post<Map<String, Any?>>("wholesale/get/newCar", mapOf("userId" to userId))
            // A missing or non-map data field returns the current newCar unchanged.
            val data = response["data"].asMap()?.toNewCarData() ?: return newCar
            // An id of 0 is treated as no car, so the earlier newCar is kept.
            if (data.id != 0L) {
                // Only surface a car that differs from the last one already seen
                val last = lastNewCar
                // If the last id was 5 and the server sends 5 again, nothing changes, so a car
                // removed by clearNewCar stays removed; id 6 replaces it and is persisted.
                if (last == null || last.id != data.id) {
                    newCar = data
                    lastNewCar = data
                    StorageUtil.getInstance().put(KEY_LAST_NEW_CAR, data.toJsonText())
                }
            }
            newCar
        } catch (e: Exception) {
            logger.error("[WholesaleService] getNewCar error", e.message)
            newCar
        }
    }

    /**
     * lastNewCar is left alone, so the same car id from the server will not bring the car back.
     */
    fun clearNewCar() {
        newCar = NewCarData()
    }

    suspend fun getPendingOrdersCount(userId: Long): Int {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>("wholesale/get/pendingCount", mapOf("userId" to userId))
            // A non-200 code gives 0, the same as a failure, so callers cannot tell an error from
            // no orders.
            if (response.responseCode() == 200) response["data"].asInt() else 0
        } catch (e: Exception) {
            logger.error("[WholesaleService] getPendingOrdersCount error", e.message)
            0
        }
    }

    suspend fun getOrderByCar(userId: Long, carId: Long): Map<String, Any?>? {
        return getRecord("wholesale/get/orderById", mapOf("userId" to userId, "id" to carId))
    }

    suspend fun getOrder(userId: Long, id: Long, status: String): Map<String, Any?>? {
        return getRecord("wholesale/get/order", mapOf("userId" to userId, "id" to id, "status" to status))
    }

    suspend fun getIdentity(jiafangId: Long, yifangId: Long): Map<String, Any?>? {
        return getRecord("wholesale/get/identity", mapOf("jiafangId" to jiafangId, "yifangId" to yifangId))
    }

    suspend fun getContract(payload: Map<String, Any?>): WholesaleActionResult {
        return postAction("wholesale/get/contract", payload, "生成合同失败")
    }

    /**
     * The response code is ignored; only the data field decides the result.
     */
    suspend fun checkAmount(userId: Long, orderId: Long): Boolean {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "wholesale/check/amount",
                mapOf("userId" to userId, "orderId" to orderId),
            )
            response["data"].asBoolean()
        } catch (e: Exception) {
            logger.error("[WholesaleService] checkAmount error", e.message)
            false
        }
    }

    suspend fun submitContractSignature(type: String, contract: Map<String, Any?>): WholesaleActionResult {
        // Only the exact party literal goes to the jiafang endpoint; any other value, blank
        // included, goes to the yifang endpoint.
        return postAction(
            if (type == "甲方") "wholesale/signature/jiafang/contract" else "wholesale/signature/yifang/contract",
            contract,
            "合同签字失败",
        )
    }

    suspend fun refuseOrder(userId: Long, orderId: Long, reason: String): WholesaleActionResult {
        return postAction(
            "wholesale/refuse/order",
            mapOf("userId" to userId, "orderId" to orderId, "reason" to reason),
            "拒签失败",
        )
    }

    suspend fun deleteOrder(userId: Long, orderId: Long): WholesaleActionResult {
        return postAction("wholesale/delete/order", mapOf("userId" to userId, "orderId" to orderId), "删除订单失败")
    }

    suspend fun cancelOrder(userId: Long, orderId: Long): WholesaleActionResult {
        return postAction("wholesale/cancel/order", mapOf("userId" to userId, "orderId" to orderId), "取消订单失败")
    }

    suspend fun cancelEvaluate(userId: Long, orderId: Long): WholesaleActionResult {
        return postAction("wholesale/cancel/evaluate", mapOf("userId" to userId, "orderId" to orderId), "撤销失败")
    }

    suspend fun submitEvaluate(payload: Map<String, Any?>): WholesaleActionResult {
        return postAction("wholesale/submit/evaluate", payload, "提交评价失败")
    }

    suspend fun getEvaluates(userId: Long, type: String, currentPage: Int, pageSize: Int = 10): WholesaleEvaluatesResponse? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "wholesale/get/evaluates",
                mapOf("userId" to userId, "type" to type, "currentPage" to currentPage, "pageSize" to pageSize),
            )
            // Null is returned only when the code is not 200 and data is missing; a non-200 reply
            // that carries data is still parsed.
            if (response.responseCode() != 200 && response["data"] == null) return null
            // Without a data map, evaluates and condition are read from the top level of the
            // response.
            val body = response["data"].asMap() ?: response
            // totalPages is raised to at least 1, so a reported 0 becomes 1 and a page count is
            // always available.
            WholesaleEvaluatesResponse(
                body["evaluates"].asRecordList(),
                body["condition"].asMap()?.get("totalPages").asInt(1).coerceAtLeast(1),
            )
        } catch (e: Exception) {
            logger.error("[WholesaleService] getEvaluates error", e.message)
            null
        }
    }

    suspend fun checkVin(bookId: Long, carVin: String): Map<String, Any?>? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "bill/check/vin/v2",
                mapOf("bookId" to bookId, "billId" to 0, "carVIN" to carVin),
            )
            response["data"].asMap()
        } catch (e: Exception) {
            logger.error("[WholesaleService] checkVin error", e.message)
            null
        }
    }

    suspend fun sendCar(bookId: Long, billId: Long, userId: Long, owner: Map<String, Any?>): WholesaleActionResult {
        return postAction(
            "wholesale/sendCar?",
            mapOf("bookId" to bookId, "billId" to billId, "userId" to userId, "owner" to owner),
            "发送车辆失败",
        )
    }

    private suspend fun getRecord(url: String, payload: Map<String, Any?>): Map<String, Any?>? {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(url, payload)
            // A data key takes priority over the code, even an error code; data that is not a map
            // gives null.
            if (response.containsKey("data")) return response["data"].asMap()
            // With no data key, codes 0 and 200 accept the whole response as the record, and an
            // empty response still gives null.
            if (response.responseCode() !in setOf(0, 200)) return null
            response.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            logger.error("[WholesaleService] getRecord $url error", e.message)
            null
        }
    }

    private suspend fun postAction(
        url: String,
        payload: Map<String, Any?>,
        fallbackMessage: String,
    ): WholesaleActionResult {
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(url, payload)
            val code = response.responseCode()
            // Code 200 always succeeds; code 0 succeeds only with data, so code 0 with null data
            // fails.
            val success = code == 200 || (code == 0 && response["data"] != null)
            // The server message wins, and the per-call fallback is used only when it is blank.
            val message = response["msg"].asString().ifBlank { fallbackMessage }
            WholesaleActionResult(success, message, response["data"].asMap() ?: emptyMap())
        } catch (e: Exception) {
            logger.error("[WholesaleService] postAction $url error", e.message)
            // Success and data come from the constructor defaults.
            WholesaleActionResult(message = "网络异常，请稍候再试")
        }
    }

    // Restores the last seen new car from storage once per process
    private fun hydrateLastNewCar() {
        // Storage is read only while nothing is loaded yet.
        if (lastNewCar != null) return
        val raw = StorageUtil.getInstance().get(KEY_LAST_NEW_CAR, "").asString()
        if (raw.isBlank()) return
        val data = runCatching { JSONObject(raw).toMap().toNewCarData() }.getOrNull()
        // Only a positive id is accepted, so an id of 0 or a negative id leaves lastNewCar null.
        if (data != null && data.id > 0L) {
            lastNewCar = data
        }
    }

    companion object {
        private const val KEY_LAST_NEW_CAR = "last_new_car_wholesale"
        private const val KEY_WHOLESALE_LOCATION = "wholesale-location"

        @Volatile
        private var instance: WholesaleService? = null

        fun getInstance(): WholesaleService {
            return instance ?: synchronized(this) {
                instance ?: WholesaleService().also { instance = it }
            }
        }
    }
}
