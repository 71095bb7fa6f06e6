package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

private val logger = Logger("WholesaleInfoPage")

private suspend fun fetchWholesaleCarDetails(userId: Long, carId: Long, from: String): Map<String, Any?> {
    val params = mapOf(
        "userId" to userId,
        "id" to carId,
        "from" to from
    )
    val res = httpManager.post("wholesale/get/carDetails", params)
    return asMap(res["data"]) ?: emptyMap()
}

private suspend fun fetchAndSyncCarDetails(
    carId: Long,
    from: String,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onSuccess: (Map<String, Any?>) -> Unit
) {
    val userId = userService.getRuntimeUserId()
    // Without a runtime user or a positive car id, no request is made and neither onStart nor
    // onFinish runs.
    if (userId <= 0L || carId <= 0L) return
    onStart()
    try {
        val latest = withContext(Dispatchers.IO) {
            fetchWholesaleCarDetails(userId, carId, from)
        }
        // A response without a "data" map leaves the caller's current details untouched.
        if (latest.isNotEmpty()) {
            onSuccess(latest)
        }
    } catch (e: Exception) {
        logger.error("[WholesaleInfoPage] loadCarDetails failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Pairs with onStart after success, empty data or failure, so a loading state started
        // there is always cleared.
        onFinish()
    }
}

private suspend fun showModalAwait(
    content: String,
    showCancel: Boolean = true,
    cancelText: String = "取消",
    confirmText: String = "确定"
): UniShowModalResult = suspendCancellableCoroutine { cont ->
    Uni.showModal(
        content = content,
        showCancel = showCancel,
        cancelText = cancelText,
        confirmText = confirmText
    ) {
        // Guards against resuming a continuation that was cancelled or already resumed by an
        // earlier callback.
        if (cont.isActive) cont.resume(it)
    }
}

// Route arguments may arrive nested under "data" or "params", or at the top level.
private fun Map<String, Any?>.toRouteState(): WholesaleInfoRouteState {
    // "data" wins over "params"; only when both are absent is the map itself read.
    val payload = asMap(this["data"]) ?: asMap(this["params"]) ?: this
    val car = asMap(payload["car"])
        ?: asMap(payload["bill"])
        ?: asMap(payload["wholesaleCar"])
        ?: emptyMap()
    return WholesaleInfoRouteState(
        car = car,
        id = asLong(payload["id"], car.long("id")),
        from = asString(payload["from"]).trim().ifBlank { "全国批发" },
        type = asString(payload["type"]),
        book = asMap(payload["book"]) ?: emptyMap(),
        backLevel = asLong(payload["backLevel"], 1L).toInt().coerceAtLeast(1),
        canModifyBasicInfo = if (payload.containsKey("canModifyBasicInfo")) asBoolean(payload["canModifyBasicInfo"], true) else true,
        canModifyInfo = if (payload.containsKey("canModifyInfo")) asBoolean(payload["canModifyInfo"], true) else true,
        modifyMaintenance = if (payload.containsKey("modifyMaintenance")) asBoolean(payload["modifyMaintenance"], true) else true
    )
}

private fun Map<String, Any?>.text(key: String): String = asString(this[key])

private fun Map<String, Any?>.long(key: String, defaultValue: Long = 0L): Long = asLong(this[key], defaultValue)

private fun Map<String, Any?>.boolean(key: String, defaultValue: Boolean): Boolean = asBoolean(this[key], defaultValue)

private fun resolveBookId(car: Map<String, Any?>, book: Map<String, Any?>): Long {
    // A positive car bookId wins, then a positive book bookId; otherwise book id is returned even
    // if it is 0.
    return car.long("bookId").takeIf { it > 0 }
        ?: book.long("bookId").takeIf { it > 0 }
        ?: book.long("id")
}

private fun Map<String, Any?>.carTip(): String {
    val licence = when {
        text("billType") != "新车" && text("firstLicenceDate").isNotBlank() -> "${text("firstLicenceDate")} "
        text("billType") == "新车" && text("departureDate").isNotBlank() -> "${text("departureDate")}出厂 "
        else -> ""
    }
    val model = when (text("carType")) {
        "私家车", "摩托车" -> text("carSystem")
        else -> listOf(text("truckType"), text("carSystem")).filter { it.isNotBlank() }.joinToString(" ")
    }.ifBlank {
        // distinct keeps "X" instead of "X X" when brand and system are equal.
        listOf(text("carBrand"), text("carSystem")).filter { it.isNotBlank() }.distinct().joinToString(" ")
    }
    return "$licence$model".trim()
}

private fun Map<String, Any?>.isNewEnergy(): Boolean {
    val energy = listOf(text("carMotor"), text("energyType"), text("carInfoType")).joinToString(" ")
    return energy.contains("纯电动") ||
        energy.contains("增程式") ||
        energy.contains("氢燃料") ||
        energy.contains("混") ||
        energy.contains("电")
}

private fun isReportBound(value: String): Boolean {
    val trimmed = value.trim()
    // Empty JSON object or array, "null" and "0" all count as not bound.
    return trimmed.isNotBlank() && trimmed != "{}" && trimmed != "[]" && trimmed != "null" && trimmed != "0"
}
