package cn.valrorio.valrorio.pages

import androidx.compose.animation.core.Transition
import cn.valrorio.valrorio.router.RouteEntry
import cn.valrorio.common.constants.Events
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

// Reports the request id of a route once its transition has settled.
internal fun routeTransitionFinished(
    routeTransition: Transition<RouteEntry?>
): suspend CoroutineScope.() -> Unit = f@{
    val route = routeTransition.currentState ?: return@f
    // A transition is settled only when current equals target; mid-animation calls report nothing.
    if (route != routeTransition.targetState) return@f
    // Routes without a request id are ignored, so only routes opened with one report completion.
    val requestId = route.params["__routeTransitionRequestId"] ?: return@f
    EventUtil.fire(
        "main.routeTransition.finished", mapOf(
            "__routeTransitionRequestId" to requestId
        )
    )
}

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

internal fun RouteAutoFocusReady(
    route: RouteEntry
) {
    // A route pushed with an auto-focus request id (RouterUtil gives one to the book create page)
    // is told, with that id, that it has opened, so its first field may take focus.
    route.params[Events.ROUTE_AUTO_FOCUS_REQUEST_ID]?.let { requestId ->
        EventUtil.fire(
            Events.MAIN_ROUTE_AUTO_FOCUS_READY,
            mapOf(Events.ROUTE_AUTO_FOCUS_REQUEST_ID to requestId)
        )
    }
}
