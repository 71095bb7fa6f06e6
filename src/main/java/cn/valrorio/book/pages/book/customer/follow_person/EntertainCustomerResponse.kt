/*
 * Posts the chosen contact's user id together with the route customer's id to the entertain
 * endpoint and returns the response map.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import cn.valrorio.core.services.httpManager

internal suspend fun entertainCustomerResponse(
    routeState: FollowPersonRouteState,
    item: FollowPersonContactItem,
): Map<String, Any?> {
    return httpManager.post(
        "customer/entertain/customer",
        mapOf("id" to routeState.customer.id, "userId" to item.userId),
    )
}
