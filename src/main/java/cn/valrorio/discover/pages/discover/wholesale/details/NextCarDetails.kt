package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.common.services.userService

/**
 * Loads details for the car named by the route, as seen by the current runtime user.
 */
suspend fun loadNextCarDetails(routeState: WholesaleRouteState): Map<String, Any?> {
    return fetchWholesaleCarDetails(
        userId = userService.runtimeUserId,
        id = routeState.id,
        from = routeState.from
    )
}
