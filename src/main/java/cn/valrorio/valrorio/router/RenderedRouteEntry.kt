/*
 * Pairs a route with a flag that marks it as closing in the render list.
 */
package cn.valrorio.valrorio.router

data class RenderedRouteEntry(
    val route: RouteEntry,
    val closing: Boolean = false,
)
