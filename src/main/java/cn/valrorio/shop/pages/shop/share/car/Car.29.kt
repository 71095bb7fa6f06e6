package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val shareCarLogger = Logger()

private suspend fun requestEnglishCarSystem(carId: String): String {
    val sbId = carId.trim()
    // A blank car id skips the request.
    if (sbId.isEmpty()) return ""
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "car/get/carSystem/en",
                mapOf("carId" to sbId)
            )
        }
        if (response.responseCode() != 200) return ""
        response["data"].asString().trim()
    } catch (e: Exception) {
        // Failures are logged and swallowed, so callers only ever see an empty string.
        shareCarLogger.error("[ShareCar] request english car system failed", e.message)
        ""
    }
}

private suspend fun requestShareCarQrData(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
    languageCode: ShareLayoutLanguageCode,
    fuzzyPriceType: Int = 0
): ShareCarSourceQr {
    // A non-positive logged-in user id falls back to the runtime user id.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    // Store id falls back from the car to the shop to the shop service; the first positive value
    // wins, so a zero or negative car store id is never sent.
    val storeId = car.storeId.takeIf { it > 0L } ?: shop.storeId.takeIf { it > 0L } ?: shopService.storeId
    // Without a positive user, car and store id, no request is sent and an empty QR result is
    // returned.
    if (userId <= 0L || car.sbId <= 0L || storeId <= 0L) return ShareCarSourceQr()

    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "other/get/shareCode",
                mapOf(
                    "userId" to userId,
                    "name" to "微店",
                    "type" to "车源",
                    "typeId" to car.sbId,
                    "shareType" to "海报",
                    "storeId" to storeId,
                    "shareData" to storeId,
                    "fuzzyPriceType" to fuzzyPriceType,
                    "lang" to if (languageCode == ShareLayoutLanguageCode.Zh) "zh" else "en"
                )
            )
        }
        // A non-200 code gives the same empty result as a thrown exception.
        if (response.responseCode() != 200) return ShareCarSourceQr()
        response["data"].asShareCarSourceQr()
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] request qr data error", e.message)
        ShareCarSourceQr()
    }
}

private suspend fun requestShareCarTokenData(
    car: ShareCarSourceCar,
    shop: ShareCarSourceShop,
    isStock: Boolean,
    languageCode: ShareLayoutLanguageCode,
    title: String,
    shareType: String,
    fuzzyPriceType: Int
): ShareCarResolvedShareData? {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val storeId = car.storeId.takeIf { it > 0L } ?: shop.storeId.takeIf { it > 0L } ?: shopService.storeId
    // Same guard as the QR request, but here the caller gets null instead of an empty object.
    if (userId <= 0L || car.sbId <= 0L || storeId <= 0L) return null

    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "other/get/share/token",
                mapOf(
                    "userId" to userId,
                    "name" to "微店",
                    "type" to "车源",
                    "typeId" to car.sbId,
                    "shareType" to shareType,
                    "shareData" to storeId,
                    "fuzzyPriceType" to fuzzyPriceType,
                    "title" to title,
                    "lang" to languageCode.toShareCarLangCode(),
                    "addCoin" to false
                )
            )
        }
        if (response.responseCode() != 200) return null
        // The request title doubles as the fallback title when parsing the share data.
        response["data"].asShareCarResolvedTokenData(
            isStock = isStock,
            titleFallback = title,
            languageCode = languageCode
        )
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] request token share data failed", e.message)
        null
    }
}
