/*
 * Holds a route name and parameters, which default to an empty map.
 */
package cn.valrorio.common.services

data class VinRouteRequest(
    val name: String,
    val params: Map<String, Any> = emptyMap()
)
