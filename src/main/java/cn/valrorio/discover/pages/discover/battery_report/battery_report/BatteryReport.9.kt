package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

private val logger = Logger("DiscoverBatteryReport")

@Composable
private fun NoticeLine(
    index: String,
    text: String,
    color: Color,
    bottom: Dp = 6.dp
) {
    Row(
        modifier = Modifier
            .padding(bottom = bottom),
        verticalAlignment = Alignment.Top
    ) {

        // The fixed 20dp index column keeps the wrapped text of each line aligned.
        Text(
            text = index,
            color = color,
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = 20.sp,
            modifier = Modifier.width(20.dp)
        )

        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Every fetcher here returns a neutral value (empty list, the given price, an empty package, null
 * or false) without a request when there is no positive user id.
 */
private suspend fun fetchBatteryItems(): List<BatteryPayItem> {
    val userId = userService.getUser().userId
    if (userId <= 0L) return emptyList()

    val res = try {
        httpManager.post(
            url = "batteryBuy/get/items",
            body = mapOf("userId" to userId)
        )
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryItems error", e.message)
        return emptyList()
    }

    try {
        val result = res as Map<String, Any?>
        if (responseCode(result) != 200) return emptyList()

        // Entries with a blank batteryId are dropped, so callers never see an item they cannot
        // identify.
        return asMapList(result["data"])
            .map { BatteryPayItem(item = it) }
            .filter { it.batteryId.isNotBlank() }
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryItems error", e.message)
        return emptyList()
    }
}

private suspend fun fetchBatteryPrice(
    currentPrice: Double
): Double {
    val userId = userService.getUser().userId
    if (userId <= 0L) return currentPrice

    val res = try {
        httpManager.post(
            url = "batteryReport/pay/getPrice",
            body = mapOf("userId" to userId)
        )
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPrice error", e.message)
        return currentPrice
    }

    return try {
        val result = res as Map<String, Any?>
        if (responseCode(result) == 200) {
            // The incoming price is the fallback, so a missing or unreadable price leaves it
            // unchanged.
            asDouble(result["data"], currentPrice)
        } else {
            currentPrice
        }
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPrice error", e.message)
        currentPrice
    }
}

private suspend fun fetchBatteryPkg(bookId: Long): DiscoverBatteryPkg {
    val userId = userService.getUser().userId
    // A non-positive bookId also skips the request and yields an empty package for that id.
    if (userId <= 0L || bookId <= 0L) return DiscoverBatteryPkg(bookId = bookId)

    val res = try {
        httpManager.post(
            url = "batteryReport/pay/getBookPkg",
            body = mapOf(
                "userId" to userId,
                "bookId" to bookId
            )
        )
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPkg error", e.message)
        return DiscoverBatteryPkg(bookId = bookId)
    }

    return try {
        val result = res as Map<String, Any?>
        val data = asMap(result["data"])

        if (responseCode(result) == 200 && data != null) {
            DiscoverBatteryPkg(
                bookId = asLong(data["bookId"], bookId),
                count = asInt(data["count"])
            )
        } else {
            DiscoverBatteryPkg(bookId = bookId)
        }
    } catch (e: Exception) {
        logger.warn("[BatteryReport] fetchBatteryPkg error", e.message)
        DiscoverBatteryPkg(bookId = bookId)
    }
}

/**
 * Unlike the fetchers above, errors from the request or the cast propagate to the caller.
 */
private suspend fun fetchDuplicatedBatteryReport(
    vin: String,
    bookId: Long
): Map<String, Any?>? {
    val userId = userService.getUser().userId
    // A blank VIN skips the request and returns null.
    if (userId <= 0L || vin.isBlank()) return null

    val res = httpManager.post(
        url = "batteryReport/getReport/byVin",
        body = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "vin" to vin
        )
    )
    val result = res as Map<String, Any?>

    // On a non-200 code the server message is shown as a toast, and null is returned.
    if (responseCode(result) != 200) {
        asText(result["msg"], "网络异常，请稍后再试")
            .takeIf { it.isNotBlank() }
            ?.let { Uni.showToast(it) }
        return null
    }

    return asMap(result["data"])
}

private suspend fun fetchIfBuy(bookId: Long): Boolean {
    val userId = userService.getUser().userId
    if (userId <= 0L) return false

    val res = httpManager.post(
        url = "batteryReport/pay/ifBuy",
        body = mapOf(
            "userId" to userId,
            "bookId" to bookId
        )
    )
    val result = res as Map<String, Any?>
    // A purchase counts only when the code is 200 and the data reads as true.
    return responseCode(result) == 200 && asBoolean(result["data"])
}
