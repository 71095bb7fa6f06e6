package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This must be assigned before any request here runs, since every failure path logs through it.
 */
private lateinit var shareCarLogger: Logger

private suspend fun requestShareCarPdfData(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
    rawCarPayload: Map<String, Any?>,
    shareName: String,
    languageCode: ShareLayoutLanguageCode,
    title: String,
): ShareCarResolvedShareData? {
    // A non-positive profile user id falls back to the runtime user id.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    // The store comes from the car first, then the shop, then the current store, taking the first
    // positive value.
    val storeId = car.storeId.takeIf { it > 0L }
        ?: shop.storeId.takeIf { it > 0L }
        ?: shopService.getStoreId()
    return try {
        // A blank share name is sent as the default name.
        val normalizedShareName = shareName.trim().ifBlank { "微店" }

        val requestPayload = mapOf<String, Any?>(
            "userId" to userId,
            "storeId" to storeId,
            "name" to normalizedShareName,
            "car" to car.toPdfSharePayload(rawCarPayload, storeId, languageCode),
            "lang" to languageCode.toShareCarLangCode(),
        )
        logShareCarPdfPayload("request", requestPayload)

        val response = withContext(Dispatchers.IO) {
            httpManager.post("other/get/share/pdf", requestPayload)
        }
        logShareCarPdfPayload("response", response)
        if (responseCode(response) != 200) {
            return null
        }
        response["data"].asShareCarResolvedPdfData(title, languageCode)
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] request pdf share data failed", error.message)
        null
    }
}

private suspend fun requestCarCustomIntroduce(
    sourceStoreId: Long,
): ShareCarCustomIntroduceData? {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = sourceStoreId.takeIf { it > 0L } ?: shopService.getStoreId()
    if (userId <= 0L || storeId <= 0L) {
        return null
    }
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/get/customIntroduce",
                mapOf("userId" to userId, "storeId" to storeId),
            )
        }
        if (responseCode(response) != 200) {
            return null
        }
        response["data"].asShareCarCustomIntroduceData()
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] request custom introduce failed", error.message)
        null
    }
}

private suspend fun requestShareCarBillDetails(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
): ShareCarBillDetailResult? {
    if (!car.needsIntroduceDetail()) {
        return null
    }
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = car.storeId.takeIf { it > 0L }
        ?: shop.storeId.takeIf { it > 0L }
        ?: shopService.getStoreId()
    // A bill lookup needs a positive user, store and sbId; if any is missing, no request is sent
    // and the result is null.
    if (userId <= 0L || car.sbId <= 0L || storeId <= 0L) {
        return null
    }
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/get/bill/details",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId,
                    "sbId" to car.sbId,
                    "saleStatus" to car.saleStatus.trim().ifBlank { "库存" },
                ),
            )
        }
        if (responseCode(response) != 200) {
            return null
        }

        val payload = response["data"].resolveShareCarPayloadValue().asMap()
        // An empty data map gives null rather than a result built from an empty car.
        if (payload.isEmpty()) {
            null
        } else {
            ShareCarBillDetailResult(
                car = payload.asShareCarSourceCar(),
                payload = payload,
            )
        }
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] request bill details failed", error.message)
        null
    }
}

private fun logShareCarPdfPayload(stage: String, value: Any?) {
    // If JSON conversion throws, the payload is still logged using its toString form.
    val encoded = runCatching {
        value.toJsonValue().toString()
    }.getOrElse {
        value.toString()
    }
    val chunkSize = 3000
    // Long payloads are split into numbered 3000-character log lines, e.g. 7000 characters log as
    // parts 1–3 (3000, 3000, 1000). An empty string logs nothing.
    encoded.chunked(chunkSize).forEachIndexed { index, chunk ->
        shareCarLogger.info("[ShareCar][PDF][$stage][${index + 1}] $chunk")
    }
}
