package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val logger = Logger("CarMaintainRecord")

private suspend fun fetchHasVipDiscount(): Boolean {
    return try {
        val books = bookService.getBooks()
        val hasBook = books.any { book ->
            val s = asText(asMap(book.vip)?.get("status"), book.vipStatus)
            book.userId == userService.getUser().userId && s == "已开通"
        }
        // Shops are queried only when no book matches. Any exception yields false.
        if (hasBook) true
        else shopService.getShopList().any { it.vip?.status == "已开通" }
    } catch (error: Exception) {
        false
    }
}

private suspend fun verifyMaintainRecordVin(vin: String): Boolean {
    // A blank VIN passes. Any other length besides 17 fails without a network call, and call
    // errors count as failures.
    if (vin.isBlank()) return true
    if (vin.length != 17) return false
    return try {
        withContext(Dispatchers.IO) { carService.vinVerify(vin) }
    } catch (error: Exception) {
        logger.warn("[CarMaintainRecord] verifyVin error", error.message)
        false
    }
}

suspend fun queryMaintainRecord(
    vin: String,
    bookId: Long,
    drivingLicense: String,
    carOwner: String,
    carOwnerId: String,
    licensePlate: String,
    licenseInfo: String,
    eventName: String,
    openDetails: (Map<String, Any?>) -> Unit,
    onSuccess: () -> Unit,
    onRecordStatus: () -> Unit,
    setQuery: (Boolean) -> Unit
) {
    // VINs that are not exactly 17 characters return at once, so setQuery and the loading dialog
    // are never touched.
    if (vin.length != 17) return
    setQuery(true)
    try {
        Uni.showLoading("正在查询...")
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "maintainRecord/query/v2",
                mapOf(
                    "userId" to userService.getUser().userId,
                    "bookId" to bookId,
                    "vin" to vin,
                    "drivingLicense" to drivingLicense,
                    "carOwner" to carOwner,
                    "carOwnerId" to carOwnerId,
                    "licensePlate" to licensePlate,
                    "licenseInfo" to licenseInfo
                )
            )
        }
        // Loading and the query flag are reset before the code is checked, so both the success
        // path and the modal path leave them cleared. The catch block resets them too.
        Uni.hideLoading()
        onRecordStatus()
        setQuery(false)

        if (responseCode(response) == 200) {
            val data = asMap(response["data"])
            if (data != null) {
                if (eventName.isNotBlank()) EventUtil.fire(eventName, data)
                openDetails(data)
                // onSuccess runs one second after the details open, in a new Main scope that the
                // caller does not own.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    onSuccess()
                }
            }
            // A 200 response without a data map returns with no modal.
            return
        }

        Uni.showModal_BXRYWIk(
            msg = asText(response["msg"], "查询失败"),
            showCancel = false,
            confirmText = "确定"
        )
    } catch (error: Exception) {
        Uni.hideLoading()
        setQuery(false)
        logger.error("[CarMaintainRecord] query error", error.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

private fun applyRoutePrefill(route: Map<String, Any?>): MaintainRecordPrefill? {
    // Candidates are tried in this order, with the route itself last. The first one holding any of
    // the five fields wins, and a nested "info" map takes precedence over its parent.
    listOf(route["data"], route["params"], route["currentItem"], route["info"], route).forEach { raw ->
        val base = asMap(raw) ?: return@forEach
        val map = asMap(base["info"]) ?: base
        val drivingLicense = asText(map["drivingLicense"]).trim()
        val vin = normalizeVin(asText(map["vin"]))
        val licensePlate = asText(map["licensePlate"], asText(map["plateNumber"]))
        val carOwner = asText(map["carOwner"], asText(map["owner"]))
        val carOwnerId = asText(map["carOwnerId"])
        if (drivingLicense.isBlank() && vin.isBlank() && licensePlate.isBlank() && carOwner.isBlank() && carOwnerId.isBlank()) {
            return@forEach
        }
        return MaintainRecordPrefill(
            drivingLicense = drivingLicense,
            vin = vin,
            licensePlate = licensePlate,
            carOwner = carOwner,
            carOwnerId = carOwnerId,
            licenseInfo = JSONObject(map).toString()
        )
    }
    return null
}

private fun normalizeVin(value: String): String {
    return value.replace(Regex("\\s+"), "").uppercase()
}

// Rates above 1 are treated as percentages; non-positive rates fall back to 0.6.
private fun minVinSameRate(): Double {
    val raw = configService.getConfig().vinRate
    return when {
        raw <= 0 -> 0.6
        // For example, 85 becomes 0.85, while 0.85 is used as is.
        raw > 1 -> raw / 100.0
        else -> raw.toDouble()
    }
}
