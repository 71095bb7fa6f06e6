/*
 * Holds one route's name, parameters, module and instance id.
 */
package cn.valrorio.valrorio.router

import cn.valrorio.valrorio.util.RouterUtil

/**
 * Omitted moduleName and instanceId are computed anew for each construction.
 */
data class RouteEntry(
    val name: String,
    val params: Map<String, Any> = emptyMap(),
    val moduleName: String = RouterUtil.resolveRouteModuleName(name),
    val instanceId: Long = routeInstanceIds.incrementAndGet()
)
