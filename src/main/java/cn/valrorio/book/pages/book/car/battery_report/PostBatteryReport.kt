/*
 * Sends an edited battery report string to the server as a POST request.
 */
package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * The user id comes from the user service, and the bill and book ids are read from the route state
 * at call time.
 */
internal suspend fun postBatteryReport(value: String, routeState: MutableState<BatteryReportRouteState>) = httpManager.post<Map<String, Any?>>(
    "bill/modify/batteryReport",
    mapOf(
        "userId" to userService.getUser().userId,
        "billId" to routeState.value.billId,
        "bookId" to routeState.value.bookId,
        "batteryReport" to value,
    )
)
