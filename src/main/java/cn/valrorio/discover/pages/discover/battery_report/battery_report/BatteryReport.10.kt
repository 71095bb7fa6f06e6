package cn.valrorio.discover.pages.discover.battery_report.battery_report

import cn.valrorio.common.services.getCarService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

val logger = Logger("DiscoverBatteryReport")

private suspend fun requestUnifiedBatteryOrder(
    target: BatteryPayItem?,
    fallbackPrice: Double,
    onOrder: (DiscoverBatteryOrder, String) -> Unit
) {
    val userId = getUserService().user.userId
    // With no signed-in user (userId <= 0) it returns silently, with no toast or request.
    if (userId <= 0L) {
        return
    }
    // A blank batteryId counts as missing and shows the same failure toast as a null target.
    val bid = target?.batteryId?.takeIf { it.isNotBlank() }
    if (target == null || bid == null) {
        Uni.showToast("获取订单信息失败")
        return
    }
    try {
        Uni.showLoading()
        val response = getHttpManager().post(
            "batteryReport/pay/unifiedOrder",
            mapOf(
                "userId" to userId,
                "productId" to target.batteryId,
                "price" to (target.money.takeIf { it > 0.0 } ?: fallbackPrice),
                "version" to "V2"
            )
        )
        Uni.hideLoading()
        val data = asMap(response["data"])
        if (responseCode(response) == 200 && data != null) {
            // The order carries the same price that was sent: the item's money when positive,
            // otherwise fallbackPrice, so a price of 0.0 becomes fallbackPrice.
            onOrder(DiscoverBatteryOrder(data, target.money.takeIf { it > 0.0 } ?: fallbackPrice), buildPaymentCallbackId())
        } else {
            Uni.showModal(title = "温馨提示", content = "获取订单信息失败", showCancel = false, confirmText = "确定")
        }
    } catch (error: Exception) {
        Uni.hideLoading()
        logger.error("[BatteryReport] requestUnifiedBatteryOrder error", error.message)
        Uni.showModal(title = "温馨提示", content = "获取订单信息失败", showCancel = false, confirmText = "确定")
    }
}

suspend fun queryBatteryReport(
    vin: String,
    drivingLicense: String,
    bookId: Long,
    openDetails: (Map<String, Any?>) -> Unit,
    onReset: () -> Unit,
    setQuery: (Boolean) -> Unit
) {
    if (vin.isBlank() || vin.length != 17) {
        Uni.showToast("请重新使用正确的行驶证照片且勿遮挡")
        return
    }
    setQuery(true)
    try {
        Uni.showLoading("正在查询...")
        val response = getHttpManager().post(
            "batteryReport/unifiedOrder",
            mapOf(
                "userId" to getUserService().user.userId,
                "bookId" to bookId,
                "vin" to vin,
                "drivingLicense" to drivingLicense
            )
        )
        Uni.hideLoading()
        // The query flag is cleared on every path that got a response.
        setQuery(false)
        val code = responseCode(response)
        if (code == 200) {
            val data = asMap(response["data"])
            if (data == null) {
                Uni.showModal(title = "温馨提示", content = "查询结果异常，请稍后重试", showCancel = false, confirmText = "确定")
                return
            }
            openDetails(data)
            // onReset runs one second after openDetails, not at the same time.
            delay(1000)
            onReset()
            return
        }
        // Code 600 resets the form first, then shows the server's msg, or "查询失败" when msg is
        // absent.
        if (code == 600) {
            delay(1000)
            onReset()
            Uni.showModal(title = "温馨提示", content = asText(response["msg"], "查询失败"), showCancel = false, confirmText = "确定")
            return
        }
        Uni.showToast(asText(response["msg"], "网络异常，请稍后再试"))
    } catch (error: Exception) {
        Uni.hideLoading()
        setQuery(false)
        logger.error("[BatteryReport] queryBatteryReport error", error.message)
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun cancelBatteryOrder(orderId: Long) {
    val userId = getUserService().user.userId
    if (userId <= 0L || orderId <= 0L) {
        return
    }
    try {
        getHttpManager().post(
            "batteryReport/pay/cancelOrder",
            mapOf("userId" to userId, "orderId" to orderId)
        )
    } catch (error: Exception) {
        // Cancel failures are only logged; the user sees nothing.
        logger.warn("[BatteryReport] cancelBatteryOrder error", error.message)
    }
}

/**
 * A blank VIN passes, a VIN not exactly 17 characters fails without a network call, and any
 * exception counts as failed verification.
 */
private suspend fun verifyBatteryVin(vin: String): Boolean {
    if (vin.isBlank()) {
        return true
    }
    if (vin.length != 17) {
        return false
    }
    return try {
        val result = withContext(Dispatchers.IO) {
            getCarService().vinVerify(vin)
        }
        result
    } catch (error: Exception) {
        logger.warn("[BatteryReport] verifyBatteryVin error", error.message)
        false
    }
}
