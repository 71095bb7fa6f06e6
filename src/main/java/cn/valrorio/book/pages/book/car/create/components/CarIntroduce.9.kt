package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.FormatUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("CarIntroduce")

private suspend fun loadCustomIntroduce(type: Int): String {
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "accountBook/get/customIntroduce",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to bookManagerService.currentBookId,
                    "type" to type
                )
            )
        }
        // A non-200 reply returns "" silently; only a thrown exception shows the toast.
        if (responseCode(response) == 200) asString(response["data"]) else ""
    } catch (e: Exception) {
        logger.error("[CarIntroduce] get custom introduce error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
        ""
    }
}

private suspend fun loadNewCarPrice(bill: BillDetail): String {
    return try {
        // Bills of type "新车" use a different price endpoint.
        val api = if (bill.billType == "新车") "car/get/getZhidaojia" else "car/get/newCarPrice"
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                api,
                mapOf(
                    "cheXingId" to bill.carId,
                    "carType" to bill.carType.ifBlank { "私家车" }
                )
            )
        }
        if (responseCode(response) != 200) return ""
        val price = asString(response["data"]).toDoubleOrNull() ?: return ""
        // A zero price counts as no price. Locale.US keeps '.' as the decimal separator whatever
        // the device locale.
        if (price == 0.0) "" else FormatUtil.trimTrailingZeroFraction(String.format(Locale.US, "%.2f", price))
    } catch (e: Exception) {
        logger.error("[CarIntroduce] get new car price error", e.message.orEmpty())
        ""
    }
}

private suspend fun loadPreciseRemarks(carId: String): String {
    // A blank car id skips the request entirely.
    if (carId.trim().isBlank()) return ""
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post("car/search/", mapOf("cheXingId" to carId))
        }
        if (responseCode(response) != 200) return ""

        // One slot per known feature; parsed labels land at their own index.
        val labels = MutableList(24) { "" }
        val params = asMap(response["data"])?.let { data -> asMapList(data, "params") }.orEmpty()
        params.forEach { item ->
            asMapList(item, "contents").forEach { content ->
                val label = parseFeatureLabel(asString(content["name"]), asString(content["value"]))
                // Indices outside the 24 slots are dropped; a later label for the same index
                // overwrites an earlier one.
                if (label.index in labels.indices) {
                    labels[label.index] = label.label
                }
            }
        }
        // Labels come out in slot order, not response order; the suffix is added only when at
        // least one label survives, so no matches gives "".
        labels.map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ").takeIf { it.isNotBlank() }?.plus(" 等等配置") ?: ""
    } catch (e: Exception) {
        logger.error("[CarIntroduce] load precise remarks error", e.message.orEmpty())
        ""
    }
}
