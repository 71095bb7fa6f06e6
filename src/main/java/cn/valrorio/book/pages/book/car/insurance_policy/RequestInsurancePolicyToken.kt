/*
 * Asks the server for an insurance policy token tied to the route's bill and type.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * The user id is read from userService on each call, and the response is decoded as a map with
 * string keys.
 */
internal suspend fun requestInsurancePolicyToken(routeState: InsurancePolicyRouteState) =
    httpManager.post<Map<String, Any>>(
        "bill/get/insurancePolicyToken",
        mapOf(
            "userId" to userService.user.userId,
            "billId" to routeState.billId,
            "type" to routeState.type
        )
    )
