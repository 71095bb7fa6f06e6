/*
 * Loads wholesale details for the car named in the route state, using its id and origin plus the
 * current runtime user id.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.common.services.userService
import cn.valrorio.discover.pages.discover.wholesale.wholesale_info.fetchWholesaleCarDetails

suspend fun loadNextCarDetails(routeState: WholesaleRouteState): Map<String, Any?> {
    // The user id is read at call time, so each call uses whichever user is current then.
    return fetchWholesaleCarDetails(
        userId = userService.runtimeUserId,
        carId = routeState.id,
        from = routeState.from
    )
}
