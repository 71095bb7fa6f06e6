/*
 * Posts a move request for the route's customer and returns the response map.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun moveCustomerResponse(
    routeState: FollowPersonRouteState,
    type: String,
    lostReason: String,
    lostSummary: String,
    toApprove: Boolean,
): Map<String, Any?> {
    return httpManager.post(
        "customer/move/customer",
        mapOf(
            "id" to routeState.customer.id,
            "userId" to userService.user.userId,
            "bookId" to routeState.bookId,
            "type" to type,
            "lostReason" to lostReason,
            "lostSummary" to lostSummary,
            "toApprove" to toApprove,
        ),
    )
}
