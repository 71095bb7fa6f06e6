/*
 * Posts a battery report string tagged with the current user and the route state's bill and book
 * ids, returning the response as a map.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.getHttpManager

internal suspend fun saveBatteryReportRequest(
  value: String,
  routeState: MutableState<BatteryReportRouteState>
): Map<String, Any> {
  return getHttpManager().post(
    url = "bill/modify/batteryReport",
    data = mapOf(
      "userId" to userService.user.userId,
      "billId" to routeState.value.billId,
      "bookId" to routeState.value.bookId,
      "batteryReport" to value
    )
  )
}
