package cn.valrorio.valrorio.pages

import cn.valrorio.valrorio.router.RouteEntry
import cn.valrorio.common.utils.EventUtil

internal fun RouteTransitionFinished(
    route: RouteEntry
) {
    // Only routes carrying a request id fire the event; the id is passed back unchanged so the
    // requester can match it.
    route.params["__routeTransitionRequestId"]?.let { requestId ->
        EventUtil.fire(
            "main.routeTransition.finished",
            mapOf("__routeTransitionRequestId" to requestId)
        )
    }
}
