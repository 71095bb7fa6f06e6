/*
 * Sends the chosen car label names and ids for the current bill to the server.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * The ids are read from userService and routeState at call time. The result is whatever
 * httpManager.post returns.
 */
internal suspend fun postCarLabelSelection(carLabel: String, carLabelIds: String, routeState: MutableState<CarLabelRouteState>): Map<String, Any> {
    return httpManager.post("bill/modify/carLabel", mapOf("userId" to userService.user.userId, "billId" to routeState.value.billId, "bookId" to routeState.value.book.bookId, "carLabel" to carLabel, "carLabelIds" to carLabelIds))
}
